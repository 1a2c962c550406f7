/*
 * Two access levels, READ and WRITE.
 */
package com.welvaren.domain.editor;

public enum SharePermission {
    READ, WRITE
}
