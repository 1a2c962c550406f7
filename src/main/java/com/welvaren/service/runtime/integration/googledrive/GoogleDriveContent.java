package com.welvaren.service.runtime.integration.googledrive;

import java.io.InputStream;

/**
 * A file's content read from Google Drive: the open stream (the reader closes it), its length and
 * the file's web view link.
 */
public class GoogleDriveContent {

    protected InputStream inputStream;
    protected Long length;
    protected String externalLink;

    public GoogleDriveContent(InputStream inputStream, Long length) {
        this.inputStream = inputStream;
        this.length = length;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public Long getLength() {
        return length;
    }

    public String getExternalLink() {
        return externalLink;
    }

    public void setExternalLink(String externalLink) {
        this.externalLink = externalLink;
    }
}
