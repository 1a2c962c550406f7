package com.welvaren.service.common;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamUtils {

    private static final Logger log = LoggerFactory.getLogger(StreamUtils.class);

    /** Closes the stream if there is one; a failure to close is logged, not thrown. */
    public static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                log.warn("Could not close stream", e);
            }
        }
    }
}
