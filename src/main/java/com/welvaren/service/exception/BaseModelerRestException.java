package com.welvaren.service.exception;

/**
 * Base of the exceptions that a caller of the services turns into an error answer.
 */
public class BaseModelerRestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BaseModelerRestException() {
    }

    public BaseModelerRestException(String message) {
        super(message);
    }

    public BaseModelerRestException(String message, Throwable cause) {
        super(message, cause);
    }
}
