package com.welvaren.util;

import com.welvaren.domain.idm.User;
import com.welvaren.security.SecurityUtils;

import java.util.Objects;

import org.activiti.engine.delegate.DelegateExecution;

/**
 * Maps users to the engine's tenant ids: a user of a tenant works in "tenant_" and the tenant's id, a user
 * without a tenant in "user_" and the user's own id.
 */
public class TenantHelper {

    public static final String TENANT_PREFIX = "tenant_";
    public static final String USER_PREFIX = "user_";

    public static String getTenantIdForUser(User user) {
        if (user.getTenantId() != null) {
            return TENANT_PREFIX + user.getTenantId();
        }
        return USER_PREFIX + user.getId();
    }

    /**
     * The engine tenant id of the authenticated user, or null when nobody is authenticated.
     */
    public static String getTenantIdForCurrentUser() {
        User user = SecurityUtils.getCurrentUserObject();
        return user != null ? getTenantIdForUser(user) : null;
    }

    /**
     * Whether the user works in the tenant of the execution.
     */
    public static boolean tenantIdEquals(User user, DelegateExecution execution) {
        return Objects.equals(getTenantIdForUser(user), execution.getTenantId());
    }

    /**
     * Whether the engine tenant id stands for a tenant (rather than for a user without a tenant).
     */
    public static boolean isRealTenant(String engineTenantId) {
        return engineTenantId != null && engineTenantId.startsWith(TENANT_PREFIX);
    }

    /**
     * The tenant's database id in an engine tenant id "tenant_&lt;id&gt;"; the id is null for any other engine
     * tenant id. Throws NumberFormatException when the part after the prefix is not a number.
     */
    public static DatabaseId getTenantId(String engineTenantId) {
        return getTenantDatabaseId(engineTenantId);
    }

    /**
     * Same as {@link #getTenantId(String)}.
     */
    public static DatabaseId getTenantDatabaseId(String engineTenantId) {
        return parseDatabaseId(engineTenantId, TENANT_PREFIX);
    }

    /**
     * The user's database id in an engine tenant id "user_&lt;id&gt;"; the id is null for any other engine tenant
     * id. Throws NumberFormatException when the part after the prefix is not a number.
     */
    public static DatabaseId getUserDatabaseId(String engineTenantId) {
        return parseDatabaseId(engineTenantId, USER_PREFIX);
    }

    protected static DatabaseId parseDatabaseId(String engineTenantId, String prefix) {
        if (engineTenantId != null && engineTenantId.startsWith(prefix)) {
            return new DatabaseId(Long.valueOf(engineTenantId.substring(prefix.length())));
        }
        return new DatabaseId(null);
    }

    /**
     * A database id read from an engine tenant id.
     */
    public static class DatabaseId {

        protected Long id;

        public DatabaseId(Long id) {
            this.id = id;
        }

        public Long getId() {
            return id;
        }
    }
}
