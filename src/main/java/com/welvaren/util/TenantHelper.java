package com.welvaren.util;

import com.welvaren.domain.idm.User;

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
     * Whether the user works in the tenant of the execution.
     */
    public static boolean tenantIdEquals(User user, DelegateExecution execution) {
        return Objects.equals(getTenantIdForUser(user), execution.getTenantId());
    }
}
