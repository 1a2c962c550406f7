/*
 * A BaseModelerRestException with an optional message and no state of its own.
 */
package com.welvaren.service.exception;

public class NotPermittedException extends BaseModelerRestException {

    private static final long serialVersionUID = 1L;

    public NotPermittedException() {
    }

    public NotPermittedException(String message) {
        super(message);
    }
}
