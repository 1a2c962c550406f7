package com.welvaren.service.runtime.integration.googledrive;

import java.io.InputStream;
import java.util.Map;

/**
 * A file to upload to Google Drive: title, mime type, content stream and length, the id of an
 * existing Drive file (null for a new one) and the properties to store with it.
 */
public class GoogleDriveDocument {

    protected String title;
    protected String mimeType;
    protected Map<String, String> extraProperties;
    protected InputStream inputStream;
    protected Long length;
    protected String contentId;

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

    public Map<String, String> getExtraProperties() {
        return extraProperties;
    }

    public void setExtraProperties(Map<String, String> extraProperties) {
        this.extraProperties = extraProperties;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void setLength(Long length) {
        this.length = length;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }
}
