/*
 * Set of recently added items that evicts the oldest inserted one. Re-adding an item already
 * present or calling contains does not move it.
 */
package com.welvaren.util;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class SimpleLRUCache <T> {

    protected LinkedHashSet<T> set = new LinkedHashSet<>();
    protected int maxSize;

    public SimpleLRUCache(int maxSize) {
        this.maxSize = maxSize;
    }

    public boolean contains(T t) {
        return set.contains(t);
    }

    /**
     * Eviction runs when the size reaches maxSize, so at most maxSize minus one items remain. With
     * maxSize 3, adding a, b and then c removes a.
     */
    public void add(T t) {
        set.add(t);
        if (set.size() >= maxSize) {
            Iterator<T> it = set.iterator();
            it.next();
            it.remove();
        }
    }
}
