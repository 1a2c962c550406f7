package com.welvaren.conf;

import com.welvaren.api.datasource.DataSourceBuilderOverride;
import com.welvaren.api.engine.ProcessEngineConfigurationConfigurer;
import com.welvaren.database.TenantAwareDataSource;
import com.welvaren.msmt.MsmtDataSourceService;
import com.welvaren.msmt.MsmtScheduledTaskRunner;
import com.welvaren.msmt.MsmtTenantInfoHolder;
import com.welvaren.msmt.MsmtTenantValidityCheckRunnable;
import com.welvaren.msmt.MsmtThreadPoolTaskExecutor;

import org.activiti.engine.impl.asyncexecutor.multitenant.ExecutorPerTenantAsyncExecutor;
import org.activiti.engine.impl.asyncexecutor.multitenant.SharedExecutorServiceAsyncExecutor;
import org.activiti.engine.impl.asyncexecutor.multitenant.TenantAwareAsyncExecutor;
import org.activiti.engine.impl.persistence.StrongUuidGenerator;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The multi-schema setup, present only with tenancy.model=isolated: one database per tenant behind one data
 * source, async job executors per tenant, and scheduled tasks and pooled work that run for a tenant.
 */
@Configuration
@Conditional(MsmtProperties.IsMultiSchemaMultiTenantModeEnabledCondition.class)
public class MsmtConfiguration {

    @Bean
    public MsmtTenantInfoHolder msmtTenantInfoHolder() {
        return new MsmtTenantInfoHolder();
    }

    /**
     * The application's only data source; without a current tenant it is the default database (built by a
     * DataSourceBuilderOverride bean when there is one, else from the spring.datasource settings).
     */
    @Bean(name = "activitiDataSource")
    @Primary
    public TenantAwareDataSource activitiDataSource(DataSourceProperties dataSourceProperties,
            ObjectProvider<DataSourceBuilderOverride> dataSourceBuilderOverride, Environment environment) {
        DataSourceBuilderOverride override = dataSourceBuilderOverride.getIfAvailable();
        return new TenantAwareDataSource(override != null ? override.createDataSource(environment)
                : dataSourceProperties.initializeDataSourceBuilder().build());
    }

    @Bean
    public MsmtDataSourceService msmtDataSourceService() {
        return new MsmtDataSourceService();
    }

    /**
     * The process engine stops it.
     */
    @Bean(destroyMethod = "")
    public TenantAwareAsyncExecutor tenantAwareAsyncExecutor(MsmtProperties msmtProperties, MsmtTenantInfoHolder tenantInfoHolder) {
        if (msmtProperties.isAsyncExecutorWithSharedQueue()) {
            return new SharedExecutorServiceAsyncExecutor(tenantInfoHolder);
        }
        return new ExecutorPerTenantAsyncExecutor(tenantInfoHolder);
    }

    /**
     * Each tenant database would count its own blocks of the default id generator, so ids are UUIDs instead.
     */
    @Bean
    public ProcessEngineConfigurationConfigurer msmtProcessEngineConfigurer(TenantAwareAsyncExecutor tenantAwareAsyncExecutor) {
        return configuration -> configuration.setIdGenerator(new StrongUuidGenerator()).setAsyncExecutor(tenantAwareAsyncExecutor);
    }

    @Bean
    @Primary
    public MsmtScheduledTaskRunner msmtScheduledTaskRunner() {
        return new MsmtScheduledTaskRunner();
    }

    @Bean
    @Primary
    public MsmtThreadPoolTaskExecutor msmtThreadPoolTaskExecutor(@Qualifier("asyncThreadPoolExecutor") ThreadPoolTaskExecutor taskExecutor) {
        return new MsmtThreadPoolTaskExecutor(taskExecutor);
    }

    @Bean
    public MsmtTenantValidityCheckRunnable msmtTenantValidityCheckRunnable() {
        return new MsmtTenantValidityCheckRunnable();
    }
}
