/*
 * Unchecked exception that classifies a Google Drive failure by ErrorType.
 * GoogleDriveService.handleException builds it from client errors, and callers read getErrorType
 * or ask isAuthorizationRelated.
 */
package com.welvaren.service.runtime.integration.googledrive;

public class GoogleDriveException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    
    /**
     * True only for TOKEN_REFRESH_FAILED and NOT_AUTHENTICATED; a null type gives false.
     */
    public boolean isAuthorizationRelated() {
        if (errorType != null) {
            if (errorType == ErrorType.TOKEN_REFRESH_FAILED || errorType == ErrorType.NOT_AUTHENTICATED) {
                return true;
            }
        }
        return false;
    }

    public static enum ErrorType {
        BAD_REQUEST,
        NOT_AUTHENTICATED,
        TOKEN_REFRESH_FAILED,
        UNKNOWN;
    }

    /**
     * May be null, since both constructors and the setter accept any value.
     */
    private ErrorType errorType;

    public GoogleDriveException(ErrorType errorType, String message, Throwable cause) {
        super(message, cause);
        this.errorType = errorType;
    }

    public GoogleDriveException(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }
    
    public ErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(ErrorType errorType) {
        this.errorType = errorType;
    }

}
