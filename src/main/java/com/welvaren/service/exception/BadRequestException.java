package com.welvaren.service.exception;

/**
 * The request itself is wrong: missing or invalid input.
 */
public class BadRequestException extends BaseModelerRestException {

    private static final long serialVersionUID = 1L;

    public BadRequestException(String message) {
        super(message);
    }

    public BadRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
