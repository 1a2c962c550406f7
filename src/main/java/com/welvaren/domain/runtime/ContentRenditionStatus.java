package com.welvaren.domain.runtime;

/**
 * The life cycle of a {@link ContentRendition}.
 */
public enum ContentRenditionStatus {

    QUEUED,
    PROCESSING,
    CREATED,
    UNSUPPORTED,
    ERROR

}
