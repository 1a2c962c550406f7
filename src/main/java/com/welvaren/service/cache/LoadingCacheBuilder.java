package com.welvaren.service.cache;

import com.google.common.cache.CacheBuilder;

import org.springframework.stereotype.Component;

/**
 * Hands out Guava cache builders, so the services that keep caches get them from one place.
 */
@Component
public class LoadingCacheBuilder {

    /**
     * A new, unconfigured builder on each call; the caller sets size, expiry and loader.
     */
    public CacheBuilder<Object, Object> newCache() {
        return CacheBuilder.newBuilder();
    }
}
