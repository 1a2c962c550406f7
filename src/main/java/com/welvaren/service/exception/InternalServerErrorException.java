package com.welvaren.service.exception;

/**
 * A failure on the server side that the caller cannot fix by changing the request.
 */
public class InternalServerErrorException extends BaseModelerRestException {

    private static final long serialVersionUID = 1L;

    public InternalServerErrorException(String message) {
        super(message);
    }

    public InternalServerErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
