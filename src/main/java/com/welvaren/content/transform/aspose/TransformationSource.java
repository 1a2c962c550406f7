/*
 * Pairs a content stream with the mime type that tells how to read it; the stream is stored as
 * given and is neither read nor closed here.
 */
package com.welvaren.content.transform.aspose;

import java.io.InputStream;

/**
 * The content to transform and its mime type.
 */
public class TransformationSource {

    protected InputStream inputStream;
    protected String mimeType;

    public TransformationSource(InputStream inputStream, String mimeType) {
        this.inputStream = inputStream;
        this.mimeType = mimeType;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getMimeType() {
        return mimeType;
    }
}
