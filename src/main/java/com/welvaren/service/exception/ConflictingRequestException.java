package com.welvaren.service.exception;

/**
 * The request conflicts with the current state, e.g. a name or variable that already exists.
 */
public class ConflictingRequestException extends BaseModelerRestException {

    private static final long serialVersionUID = 1L;

    public ConflictingRequestException(String message) {
        super(message);
    }
}
