package com.welvaren.service.exception;

/**
 * The requested object does not exist.
 */
public class NotFoundException extends BaseModelerRestException {

    private static final long serialVersionUID = 1L;

    /**
     * A key that a client can use to look up a translated message.
     */
    protected String messageKey;

    public NotFoundException() {
    }

    public NotFoundException(String message) {
        super(message);
    }

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }
}
