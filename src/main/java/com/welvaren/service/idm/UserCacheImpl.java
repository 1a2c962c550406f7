/*
 * Caches wrapped users by numeric id for a bounded size and age, loading a missing one through the
 * user service and keeping only users that exist. String ids are parsed first, and
 * getUserEvenInActive unwraps the cached entry without any check of the user's status.
 */
package com.welvaren.service.idm;

import com.welvaren.domain.idm.User;
import com.welvaren.service.api.UserCache;
import com.welvaren.service.api.UserService;

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

@Service
public class UserCacheImpl implements UserCache {

    @Autowired
    protected UserService userService;

    /**
     * With the defaults, up to 2048 users are kept, each entry dropped 30 seconds after it was
     * put.
     */
    @Value("${cache.users.max.size:2048}")
    protected long maxSize;

    @Value("${cache.users.max.age:30}")
    protected long maxAgeSeconds;

    protected Cache<Long, CachedUser> cache;

    @PostConstruct
    protected void initCache() {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(maxAgeSeconds, TimeUnit.SECONDS).build();
    }

    @Override
    public CachedUser getUser(Long userId) {
        if (userId == null) {
            return null;
        }
        CachedUser cachedUser = cache.getIfPresent(userId);
        // Unknown ids are not cached, so each repeated lookup of one goes to the user service
        // again.
        if (cachedUser == null) {
            User user = userService.getUser(userId);
            if (user != null) {
                cachedUser = new CachedUser(user);
                cache.put(userId, cachedUser);
            }
        }
        return cachedUser;
    }

    @Override
    public CachedUser getUser(String userId) {
        try {
            // "42" becomes 42; a null id or a non-numeric one such as "x" returns null.
            return userId != null ? getUser(Long.valueOf(userId)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public User getUserEvenInActive(String userId) {
        CachedUser cachedUser = getUser(userId);
        return cachedUser != null ? cachedUser.getUser() : null;
    }
}
