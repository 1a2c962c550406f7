package com.welvaren.dmn.xml.exception;

/**
 * Thrown when DMN XML cannot be read.
 */
public class DmnXMLException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DmnXMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
