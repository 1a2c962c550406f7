/*
 * Reads multi-schema multi-tenant settings from Spring properties once, at construction: the
 * tenancy model, the async executor mode, the tenant-validity cron expression and a
 * comma-separated list of bootstrapped tenants. Static helpers work out whether the isolated
 * tenancy model is active. The nested Condition reuses these helpers, so configuration can be
 * gated on that mode from the environment alone, without an instance of this class.
 */
package com.welvaren.conf;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.PropertyResolver;
import org.springframework.core.type.AnnotatedTypeMetadata;

@Configuration
public class MsmtProperties {

    public static final String KEY_TENANCY_MODEL = "tenancy.model";
    public static final String VALUE_TENANCY_MODEL_SHARED = "shared";
    public static final String VALUE_TENANCY_MODEL_ISOLATED = "isolated";

    /**
     * This value is the same string "isolated" as VALUE_TENANCY_MODEL_ISOLATED, but it is compared
     * against a different property, msmt.async-executor.mode.
     */
    public static final String VALUE_ASYNC_EXECUTOR_PER_TENANT = "isolated";
    public static final String VALUE_ASYNC_EXECUTOR_SHARED_QUEUE = "shared-queue";

    protected String tenancyModel;
    /**
     * Derived from the tenancy model only at construction; setTenancyModel does not update it.
     */
    protected boolean isMultiSchemaMultiTenantEnabled;
    protected String asyncExecutorMode;
    protected String tenantValidityCronExpression;
    protected List<String> managedTenants;

    public MsmtProperties(PropertyResolver environment) {
        this.tenancyModel = getTenancyModel(environment);
        this.isMultiSchemaMultiTenantEnabled = isMultiSchemaMultiTenantEnabled(environment);
        // When msmt.async-executor.mode is unset the mode defaults to per-tenant, so
        // isAsyncExecutorIsolated returns true and isAsyncExecutorWithSharedQueue returns false.
        this.asyncExecutorMode = environment.getProperty("msmt.async-executor.mode", VALUE_ASYNC_EXECUTOR_PER_TENANT);
        // The default cron expression fires at second zero of every tenth minute.
        this.tenantValidityCronExpression = environment.getProperty("msmt.tenant-validity.cronExpression", "0 */10 * * * ?");
        
        // managedTenants stays null, not empty, when the property is missing or empty; entries are
        // not trimmed, so "a, b" yields "a" and " b".
        String managedTenantsString = environment.getProperty("msmt.bootstrapped.tenants");
        if (StringUtils.isNotEmpty(managedTenantsString)) {
            String[] splittedString = managedTenantsString.split(",");
            if (splittedString != null && splittedString.length > 0) {
                this.managedTenants = new ArrayList<String>(splittedString.length);
                for (String managedTenant : splittedString) {
                    managedTenants.add(managedTenant);
                }
            }
        }
    }

    public String getTenancyModel() {
        return tenancyModel;
    }

    public void setTenancyModel(String tenancyModel) {
        this.tenancyModel = tenancyModel;
    }

    public boolean isMultiSchemaMultiTenantEnabled() {
        return isMultiSchemaMultiTenantEnabled;
    }

    public void setMultiSchemaMultiTenantEnabled(boolean isMultiSchemaMultiTenantEnabled) {
        this.isMultiSchemaMultiTenantEnabled = isMultiSchemaMultiTenantEnabled;
    }

    protected static String getTenancyModel(PropertyResolver environment) {
        return environment.getProperty(KEY_TENANCY_MODEL);
    }

    protected static boolean isMultiSchemaMultiTenantEnabled(PropertyResolver environment) {
        String tenancyModel = getTenancyModel(environment);
        // The comparison is exact and case-sensitive: only "isolated" enables the mode, while
        // null, "shared" or "Isolated" all give false.
        return tenancyModel != null && tenancyModel.equals(VALUE_TENANCY_MODEL_ISOLATED);
    }
    
    public boolean isAsyncExecutorIsolated() {
        // Calling equals on the constant means a null mode, for example after
        // setAsyncExecutorMode(null), returns false instead of throwing.
        return VALUE_ASYNC_EXECUTOR_PER_TENANT.equals(asyncExecutorMode);
    }
    
    public boolean isAsyncExecutorWithSharedQueue() {
        return VALUE_ASYNC_EXECUTOR_SHARED_QUEUE.equals(asyncExecutorMode);
    }

    public String getAsyncExecutorMode() {
        return asyncExecutorMode;
    }

    public void setAsyncExecutorMode(String asyncExecutorMode) {
        this.asyncExecutorMode = asyncExecutorMode;
    }

    public String getTenantValidityCronExpression() {
        return tenantValidityCronExpression;
    }

    public void setTenantValidityCronExpression(String tenantValidityCronExpression) {
        this.tenantValidityCronExpression = tenantValidityCronExpression;
    }

    public List<String> getManagedTenants() {
        return managedTenants;
    }

    public void setManagedTenants(List<String> managedTenants) {
        this.managedTenants = managedTenants;
    }

    public static class IsMultiSchemaMultiTenantModeEnabledCondition implements Condition {

        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // Reads the context's Environment directly instead of an MsmtProperties bean, so the
            // check can be evaluated while configuration classes are still being processed.
            return isMultiSchemaMultiTenantEnabled(context.getEnvironment());
        }
    }

}
