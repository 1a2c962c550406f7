package com.welvaren.boxconnector.domain;

import java.io.InputStream;
import java.util.Map;

/**
 * A file to upload to Box, or one read from it: the content plus title, mime type, the id of an
 * existing Box file (null for a new one) and the metadata to store with it.
 */
public class BoxDocument extends BoxContent {

    protected String title;
    protected String mimeType;
    protected String contentId;
    protected Map<String, String> metaData;

    public BoxDocument() {
    }

    public BoxDocument(InputStream contentStream, long contentLength) {
        super(contentStream, contentLength);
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

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public Map<String, String> getMetaData() {
        return metaData;
    }

    public void setMetaData(Map<String, String> metaData) {
        this.metaData = metaData;
    }
}
