package com.welvaren.content.storage.api;

import java.io.InputStream;

/**
 * Stores binary content under generated ids. Entities keep the id (their contentStoreId) and read
 * the bytes back through {@link #getContentObject(String)}.
 */
public interface ContentStorage {

    /**
     * Stores the stream as a new object. The stream is read to its end but not closed; the caller
     * closes it. The length is a hint only: the stored object reports the number of bytes actually
     * written.
     */
    ContentObject createContentObject(InputStream contentStream, Long lengthHint);

    /**
     * As {@link #createContentObject(InputStream, Long)}, closing the stream afterwards when
     * autoCloseStream is true.
     */
    ContentObject createContentObject(InputStream contentStream, Long lengthHint, boolean autoCloseStream);

    /**
     * Throws {@link ContentStorageException} when no object has this id.
     */
    ContentObject getContentObject(String id);

    /**
     * Replaces the content of the object with this id, keeping the id. The stream is not closed.
     */
    ContentObject updateContentObject(String id, InputStream contentStream, Long lengthHint);

    /**
     * Removing an id that holds no object does nothing.
     */
    void deleteContentObject(String id);

}
