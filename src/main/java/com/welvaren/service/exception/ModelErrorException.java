package com.welvaren.service.exception;

/**
 * A model cannot be used as it is stored, e.g. it has no definition.
 */
public class ModelErrorException extends BaseModelerRestException {

    private static final long serialVersionUID = 1L;

    public ModelErrorException(String message) {
        super(message);
    }
}
