package com.welvaren.domain.idm;

/**
 * The kind of account a user has; stored with the user.
 */
public enum AccountType {

    ENTERPRISE

}
