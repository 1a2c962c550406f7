package com.welvaren.api.msmt;

import com.welvaren.domain.idm.Tenant;

/**
 * Service implementation used to resolve tenants when switching to a tenant.
 * 
 */
public interface MsmtTenantResolver {

    /**
     * Resolves the identifier of a {@link Tenant} given an instance of {@link Tenant}. That instance of tenant will belong to 
     * some given logged in user, and the method must verify that the tenant actually is a tenant 
     * that the logged in user can sign in.
     */
    Long determineTenantIdForTenant(Tenant tenant);
    
    /**
     * Resolves the identifier of a {@link Tenant} at time of login for the authenticated userId.
     * The identifier of the {@link Tenant} must belong to the user logging in, and the user must be able to 
     * have 'logged in' with that tenant.
     */
    Long determineTenantIdForUser(String userId);

}
