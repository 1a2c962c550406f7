package com.welvaren.service.editor;

import com.welvaren.domain.idm.User;
import com.welvaren.model.idm.UserRepresentation;
import com.welvaren.service.api.UserService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A simple cache class for caching User objects, as repeated DB lookups are bad for performance.
 *
 * This class should only be used when it is certain the DB will be unchanged while the cache is used.
 */
public class AppDefinitionImportUserCache {

    protected Map<String, User> externalIdUserCache = new HashMap<String, User>();
    protected Map<String, User> emailUserCache = new HashMap<String, User>();
    
    /**
     * External id wins over email. When both are null or empty, returns null without calling the
     * service and caches nothing.
     */
    public User getUser(UserRepresentation userRep, Long tenantId, UserService userService) {
        User user = null;
        if (StringUtils.isNotEmpty(userRep.getExternalId())) {
            user = getUserByExternalId(userRep.getExternalId(), tenantId, userService);
        } else if (StringUtils.isNotEmpty(userRep.getEmail())) {
            user = getUserByEmail(userRep.getEmail(), tenantId, userService);
        }
        return user;
    }

    public User getUserByExternalId(String externalId, Long tenantId, UserService userService) {
        User user = null;
        // Users that were not found are cached as null, so containsKey stops a repeat lookup. The
        // key ignores tenantId: the first result for an id is returned for every tenant.
        if (externalIdUserCache.containsKey(externalId)) {
            user = externalIdUserCache.get(externalId);
        } else {
            user = userService.findUserByExternalIdAndTenantId(externalId, tenantId);
            externalIdUserCache.put(externalId, user);
        }
        return user;
    }

    public User getUserByEmail(String email, Long tenantId, UserService userService) {
        User user = null;
        // Keys are exact strings, so addresses differing only in case are looked up separately.
        if (emailUserCache.containsKey(email)) {
            user = emailUserCache.get(email);
        } else {
            user = userService.findUserByEmailAndTenantId(email, tenantId);
            emailUserCache.put(email, user);
        }
        return user;
    }

}
