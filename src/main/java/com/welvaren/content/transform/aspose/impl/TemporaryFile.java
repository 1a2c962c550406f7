package com.welvaren.content.transform.aspose.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * A file in the temp directory that is written once through {@link #getOutputStream()} and then
 * read back through {@link #getInputStream()}. Closing that input stream deletes the file;
 * {@link #closeAndRemove()} deletes it without reading.
 */
public class TemporaryFile {

    protected File file;
    protected OutputStream outputStream;
    protected InputStream inputStream;

    public TemporaryFile() throws IOException {
        file = File.createTempFile("welvaren-temp", ".tmp");
    }

    public OutputStream getOutputStream() throws IOException {
        if (outputStream == null) {
            outputStream = new FileOutputStream(file);
        }
        return outputStream;
    }

    /**
     * Ends the writing and opens the file for reading.
     */
    public InputStream getInputStream() throws IOException {
        closeOutput();
        inputStream = new FileInputStream(file) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    file.delete();
                }
            }
        };
        return inputStream;
    }

    /**
     * Ends the writing and gives the number of bytes written.
     */
    public long getLength() {
        closeOutput();
        return file.length();
    }

    public void closeAndRemove() {
        closeOutput();
        IOUtils.closeQuietly(inputStream);
        file.delete();
    }

    protected void closeOutput() {
        if (outputStream != null) {
            IOUtils.closeQuietly(outputStream);
        }
    }
}
