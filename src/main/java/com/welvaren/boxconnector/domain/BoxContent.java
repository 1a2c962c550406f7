package com.welvaren.boxconnector.domain;

import java.io.InputStream;

/**
 * A file's content read from Box: the open stream (the reader closes it), its length and a link
 * to the file on Box.
 */
public class BoxContent {

    protected InputStream contentStream;
    protected Long contentLength;
    protected String externalLink;

    public BoxContent() {
    }

    public BoxContent(InputStream contentStream, long contentLength) {
        this.contentStream = contentStream;
        this.contentLength = contentLength;
    }

    public InputStream getContentStream() {
        return contentStream;
    }

    public void setContentStream(InputStream contentStream) {
        this.contentStream = contentStream;
    }

    public Long getContentLength() {
        return contentLength;
    }

    public void setContentLength(Long contentLength) {
        this.contentLength = contentLength;
    }

    public String getExternalLink() {
        return externalLink;
    }

    public void setExternalLink(String externalLink) {
        this.externalLink = externalLink;
    }
}
