package com.welvaren.content.transform.aspose;

import java.io.InputStream;

/**
 * The transformed content and its length in bytes. The caller closes the stream.
 */
public class TransformationResult {

    protected InputStream inputStream;
    protected long length;

    public TransformationResult(InputStream inputStream, long length) {
        this.inputStream = inputStream;
        this.length = length;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public long getLength() {
        return length;
    }
}
