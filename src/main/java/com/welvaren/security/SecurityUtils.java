package com.welvaren.security;

import com.welvaren.domain.idm.User;
import com.welvaren.service.exception.NotPermittedException;

import java.util.Objects;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The user of the current thread, as the caller authenticated it in Spring Security's context. The capabilities
 * of the user (for example "tenant-admin", "tenant-mgmt") are the granted authorities of the authentication.
 */
public class SecurityUtils {

    public static final String CAPABILITY_TENANT_ADMIN = "tenant-admin";
    public static final String CAPABILITY_TENANT_MGMT = "tenant-mgmt";
    public static final String CAPABILITY_TENANT_MGMT_API = "tenant-mgmt-api";

    private static final ThreadLocal<Long> currentTenantId = new ThreadLocal<>();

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
     * The id of the authenticated user, or null when nobody is authenticated.
     */
    public static Long getCurrentUserId() {
        User user = getCurrentUserObject();
        return user != null ? user.getId() : null;
    }

    /**
     * Whether a user is authenticated and belongs to the given tenant (null: no tenant).
     */
    public static boolean currentUserTenantIdEquals(Long tenantId) {
        User user = getCurrentUserObject();
        return user != null && Objects.equals(user.getTenantId(), tenantId);
    }

    /**
     * Whether a user is authenticated and was granted the capability.
     */
    public static boolean currentUserHasCapability(String capability) {
        if (getCurrentActivitiAppUser() == null) {
            return false;
        }
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication.getAuthorities() != null) {
            for (GrantedAuthority authority : authentication.getAuthorities()) {
                if (Objects.equals(capability, authority.getAuthority())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the current user may manage the given tenant (null: no tenant): tenant managers may manage every
     * tenant, a tenant admin only the tenant the admin belongs to.
     */
    public static boolean currentUserCanManageTenant(Long tenantId) {
        if (currentUserHasCapability(CAPABILITY_TENANT_MGMT) || currentUserHasCapability(CAPABILITY_TENANT_MGMT_API)) {
            return true;
        }
        return tenantId != null && currentUserTenantIdEquals(tenantId) && currentUserHasCapability(CAPABILITY_TENANT_ADMIN);
    }

    /**
     * Whether the current user was granted the capability to see the reports.
     */
    public static boolean currentUserCanAccessAnalytics() {
        return currentUserHasCapability("access-reports");
    }

    /**
     * Throws NotPermittedException unless the current user belongs to the given tenant or is a tenant manager.
     */
    public static void checkSameTenantOrTenantManager(Long tenantId) {
        if (!currentUserTenantIdEquals(tenantId) && !currentUserHasCapability(CAPABILITY_TENANT_MGMT)
                && !currentUserHasCapability(CAPABILITY_TENANT_MGMT_API)) {
            throw new NotPermittedException();
        }
    }

    /**
     * Sets the tenant the current thread works for (the multi-schema setup routes database access by it).
     */
    public static void setCurrentTenantId(Long tenantId) {
        currentTenantId.set(tenantId);
    }

    /**
     * The tenant set for the current thread, or null.
     */
    public static Long getCurrentTenantId() {
        return currentTenantId.get();
    }

    public static void clearCurrentTenantId() {
        currentTenantId.remove();
    }
}
