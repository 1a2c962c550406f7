/*
 * Lists the three states a user account can be in: pending, active or inactive.
 */
package com.welvaren.domain.idm;

public enum UserStatus {

    PENDING, ACTIVE, INACTIVE

}
