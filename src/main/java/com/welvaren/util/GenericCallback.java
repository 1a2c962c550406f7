/*
 * Single-method callback turning a model of type K into a T.
 */
package com.welvaren.util;

public interface GenericCallback<T, K> {

    T call(K model);

}
