/*
 * Represents one stored file by its id and path, and reads the file afresh on each call, so
 * content and length reflect what is on disk at that moment. Every I/O failure, including a file
 * removed after this object was made, surfaces as a ContentStorageException carrying the id.
 */
package com.welvaren.content.storage.fs;

import com.welvaren.content.storage.api.ContentObject;
import com.welvaren.content.storage.api.ContentStorageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A stored object backed by one file; the file name is the id.
 */
public class FileSystemContentObject implements ContentObject {

    protected String id;
    protected Path file;

    public FileSystemContentObject(String id, Path file) {
        this.id = id;
        this.file = file;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public InputStream getContent() {
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new ContentStorageException("Could not read content object " + id, e);
        }
    }

    @Override
    public long getContentLength() {
        try {
            // Reads the current size each time, so an object whose file was replaced reports the
            // new length.
            return Files.size(file);
        } catch (IOException e) {
            throw new ContentStorageException("Could not read the size of content object " + id, e);
        }
    }

}
