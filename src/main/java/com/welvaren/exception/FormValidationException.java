package com.welvaren.exception;

import com.welvaren.service.exception.BadRequestException;

/**
 * A form or its definition is not valid.
 */
public class FormValidationException extends BadRequestException {

    private static final long serialVersionUID = 1L;

    public FormValidationException(String message) {
        super(message);
    }
}
