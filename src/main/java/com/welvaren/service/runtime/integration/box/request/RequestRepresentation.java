/*
 * Marker interface with no methods, implemented by CreateOrUpdateFileRequestRepresentation and
 * GetFileContentRequestRepresentation.
 */
package com.welvaren.service.runtime.integration.box.request;

public interface RequestRepresentation {

}
