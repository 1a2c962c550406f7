package com.welvaren.domain.runtime;

/**
 * An engine event stored for processing into the search index.
 */
public interface ProcessableEvent {

    Long getLogNr();

    byte[] getData();

}
