package com.welvaren.dmn.converter.util;

import java.io.InputStream;

/**
 * Gives a new stream over the same content on every call, so a resource can be read more than once.
 */
public interface InputStreamProvider {

    InputStream getInputStream();
}
