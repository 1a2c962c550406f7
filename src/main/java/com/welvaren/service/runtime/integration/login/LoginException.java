package com.welvaren.service.runtime.integration.login;

/**
 * A login that cannot be carried out.
 */
public class LoginException extends Exception {

    private static final long serialVersionUID = 1L;
}
