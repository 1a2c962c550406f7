package com.welvaren.content.storage.api;

/**
 * Thrown when an object cannot be found, read or written.
 */
public class ContentStorageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ContentStorageException(String message) {
        super(message);
    }

    public ContentStorageException(String message, Throwable cause) {
        super(message, cause);
    }

}
