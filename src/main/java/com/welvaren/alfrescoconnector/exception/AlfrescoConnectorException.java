package com.welvaren.alfrescoconnector.exception;

/**
 * A failed call to a content repository, with the kind of failure so callers can tell missing or
 * rejected credentials from other errors.
 */
public class AlfrescoConnectorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public enum ExceptionType {
        AUTH_FAILED, NO_AUTH_FOR_USER, REFRESH_FAILED, BAD_REQUEST, UNEXPECTED
    }

    protected ExceptionType type;

    public AlfrescoConnectorException(ExceptionType type, String message) {
        super(message);
        this.type = type;
    }

    public AlfrescoConnectorException(ExceptionType type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public ExceptionType getType() {
        return type;
    }

    /**
     * True when the user must (re)authorize: credentials rejected, none stored, or a token that
     * could not be refreshed.
     */
    public boolean isAuthorizationRelated() {
        return type == ExceptionType.AUTH_FAILED || type == ExceptionType.NO_AUTH_FOR_USER || type == ExceptionType.REFRESH_FAILED;
    }
}
