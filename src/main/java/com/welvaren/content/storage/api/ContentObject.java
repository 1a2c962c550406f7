package com.welvaren.content.storage.api;

import java.io.InputStream;

/**
 * One stored object of the {@link ContentStorage}.
 */
public interface ContentObject {

    String getId();

    /**
     * Opens a new stream on the stored bytes on every call; the caller closes it.
     */
    InputStream getContent();

    /**
     * Number of bytes stored.
     */
    long getContentLength();

}
