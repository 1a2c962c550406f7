/*
 * An unchecked exception built only with a message and a cause.
 */
package com.welvaren.service.license;

public class LicenseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
