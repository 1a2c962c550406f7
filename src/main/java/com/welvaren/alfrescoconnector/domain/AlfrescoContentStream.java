package com.welvaren.alfrescoconnector.domain;

import java.io.InputStream;

/**
 * The content of a repository document as an open stream with its length (null when the
 * repository does not tell), mime type and file name. The reader closes the stream.
 */
public class AlfrescoContentStream {

    protected InputStream inputStream;
    protected Long length;
    protected String mimeType;
    protected String fileName;

    public AlfrescoContentStream(InputStream inputStream, Long length, String mimeType, String fileName) {
        this.inputStream = inputStream;
        this.length = length;
        this.mimeType = mimeType;
        this.fileName = fileName;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public Long getLength() {
        return length;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFileName() {
        return fileName;
    }
}
