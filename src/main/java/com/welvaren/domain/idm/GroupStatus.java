/*
 * Whether a group is active or inactive; Group stores it by constant name.
 */
package com.welvaren.domain.idm;

public enum GroupStatus {

    ACTIVE, INACTIVE

}
