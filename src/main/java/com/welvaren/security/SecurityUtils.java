package com.welvaren.security;

import com.welvaren.domain.idm.User;

import java.util.Objects;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The user of the current thread, as the caller authenticated it in Spring Security's context.
 */
public class SecurityUtils {

    /**
     * The authenticated principal, or null when nobody is authenticated (for example in an asynchronous job).
     */
    public static ActivitiAppUser getCurrentActivitiAppUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.getPrincipal() instanceof ActivitiAppUser) {
            return (ActivitiAppUser) authentication.getPrincipal();
        }
        return null;
    }

    public static User getCurrentUserObject() {
        ActivitiAppUser user = getCurrentActivitiAppUser();
        return user != null ? user.getUserObject() : null;
    }

    /**
     * Whether a user is authenticated and belongs to the given tenant (null: no tenant).
     */
    public static boolean currentUserTenantIdEquals(Long tenantId) {
        User user = getCurrentUserObject();
        return user != null && Objects.equals(user.getTenantId(), tenantId);
    }
}
