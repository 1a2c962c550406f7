package com.welvaren.msmt;

import com.welvaren.security.SecurityUtils;

import java.util.Collection;

import org.activiti.engine.impl.cfg.multitenant.TenantInfoHolder;

/**
 * Tenant info holder that serves two purposes:
 * 
 * 1) Delegates to {@link SecurityUtils} for all tenant handling 
 * 
 * 2) Converts the tenant id (a Long) to a String, and does that the other way around,
 * as the multi-tenant interfaces use a String to identify a tenant.
 */
public class MsmtTenantInfoHolder implements TenantInfoHolder {
    
    @Override
    public void setCurrentTenantId(String tenantId) {
        // Tenant ids must be numeric strings, so "12" becomes 12L. Any other string makes
        // Long.valueOf throw NumberFormatException.
        SecurityUtils.setCurrentTenantId(Long.valueOf(tenantId));
    }

    @Override
    public String getCurrentTenantId() {
        // Returns the decimal form of the Long id, so 12L is exposed as "12".
        return SecurityUtils.getCurrentTenantId().toString();
    }

    @Override
    public Collection<String> getAllTenants() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void clearCurrentTenantId() {
        SecurityUtils.clearCurrentTenantId();
    }

}
