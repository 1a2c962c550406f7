package com.welvaren.alfrescoconnector.domain;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

/**
 * A document to publish to a repository: its type, aspects, title, mime type, extra properties
 * (keyed by repository property id) and content. contentId names an existing document to update
 * (null creates one); after publishing it holds the id the repository gave the document.
 */
public class AlfrescoDocument {

    protected String type;
    protected Set<String> aspects;
    protected String title;
    protected String mimeType;
    protected Map<String, Object> extraProperties;
    protected long contentStreamSize;
    protected InputStream contentStream;
    protected String contentId;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Set<String> getAspects() {
        return aspects;
    }

    public void setAspects(Set<String> aspects) {
        this.aspects = aspects;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Map<String, Object> getExtraProperties() {
        return extraProperties;
    }

    public void setExtraProperties(Map<String, Object> extraProperties) {
        this.extraProperties = extraProperties;
    }

    public long getContentStreamSize() {
        return contentStreamSize;
    }

    public void setContentStreamSize(long contentStreamSize) {
        this.contentStreamSize = contentStreamSize;
    }

    public InputStream getContentStream() {
        return contentStream;
    }

    public void setContentStream(InputStream contentStream) {
        this.contentStream = contentStream;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }
}
