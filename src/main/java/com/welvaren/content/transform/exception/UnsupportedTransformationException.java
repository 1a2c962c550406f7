package com.welvaren.content.transform.exception;

/**
 * Thrown when no transformation exists from the source mime type to the target mime type.
 */
public class UnsupportedTransformationException extends TransformationException {

    private static final long serialVersionUID = 1L;

    public UnsupportedTransformationException(String message) {
        super(message);
    }
}
