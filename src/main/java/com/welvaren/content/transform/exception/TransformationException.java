package com.welvaren.content.transform.exception;

/**
 * Thrown when content cannot be transformed or a rendition cannot be processed.
 */
public class TransformationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TransformationException(String message) {
        super(message);
    }

    public TransformationException(String message, Throwable cause) {
        super(message, cause);
    }
}
