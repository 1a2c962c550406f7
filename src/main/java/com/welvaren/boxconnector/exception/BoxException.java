package com.welvaren.boxconnector.exception;

/**
 * A failed Box call, with the kind of failure so callers can tell a missing or expired
 * authorization from a bad request.
 */
public class BoxException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public enum ErrorType {
        NOT_AUTHENTICATED, TOKEN_REFRESH_FAILED, BAD_REQUEST, UNKNOWN
    }

    protected ErrorType errorType;

    public BoxException(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public BoxException(ErrorType errorType, String message, Throwable cause) {
        super(message, cause);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    /**
     * True when the user's Box authorization is missing, refused or could not be refreshed.
     */
    public boolean isAuthorizationRelated() {
        return errorType == ErrorType.NOT_AUTHENTICATED || errorType == ErrorType.TOKEN_REFRESH_FAILED;
    }
}
