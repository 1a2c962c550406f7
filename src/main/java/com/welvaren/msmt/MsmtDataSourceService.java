package com.welvaren.msmt;

import com.welvaren.api.datasource.DataSourceBuilderOverride;
import com.welvaren.database.TenantAwareDataSource;
import com.welvaren.domain.idm.Tenant;
import com.welvaren.repository.idm.TenantRepository;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.idm.TenantService;

import javax.sql.DataSource;

import liquibase.exception.LiquibaseException;
import liquibase.integration.spring.SpringLiquibase;

import org.activiti.engine.impl.cfg.multitenant.ExecuteSchemaOperationCommand;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.core.env.Environment;

/**
 * Builds the database of a tenant in the multi-schema setup and registers it with the {@link TenantAwareDataSource}.
 * A {@link DataSourceBuilderOverride} bean builds it when there is one; else it is made from the settings
 * msmt.datasource.url ("{tenantId}" is replaced by the tenant's id), .username, .password and .driver-class-name.
 */
public class MsmtDataSourceService {

    @Autowired
    protected TenantAwareDataSource tenantAwareDataSource;

    @Autowired
    protected TenantRepository tenantRepository;

    @Autowired
    protected Environment environment;

    @Autowired(required = false)
    protected DataSourceBuilderOverride dataSourceBuilderOverride;

    @Autowired
    protected SpringProcessEngineConfiguration processEngineConfiguration;

    @Autowired
    protected SpringLiquibase liquibase;

    @Autowired
    protected TenantService tenantService;

    /**
     * Registers the tenant's database and creates (or updates) the process engine's tables and the program's own
     * tables (its Liquibase changelog) in it, and stores there the tenant's row, whose msmtTenantId names the tenant.
     */
    public void createAndRegisterTenantDataSource(Long tenantId) {
        DataSource dataSource;
        Tenant tenant = tenantRepository.findById(tenantId).orElse(null);
        if (dataSourceBuilderOverride != null) {
            dataSource = dataSourceBuilderOverride.createDataSource(tenant, environment);
        } else {
            dataSource = DataSourceBuilder.create()
                    .url(environment.getRequiredProperty("msmt.datasource.url").replace("{tenantId}", tenantId.toString()))
                    .username(environment.getProperty("msmt.datasource.username"))
                    .password(environment.getProperty("msmt.datasource.password"))
                    .driverClassName(environment.getProperty("msmt.datasource.driver-class-name"))
                    .build();
        }
        tenantAwareDataSource.addDataSource(tenantId, dataSource);

        Long previousTenantId = SecurityUtils.getCurrentTenantId();
        SecurityUtils.setCurrentTenantId(tenantId);
        try {
            processEngineConfiguration.getCommandExecutor().execute(processEngineConfiguration.getSchemaCommandConfig(),
                    new ExecuteSchemaOperationCommand(processEngineConfiguration.getDatabaseSchemaUpdate()));
            SpringLiquibase tenantLiquibase = new SpringLiquibase();
            tenantLiquibase.setDataSource(dataSource);
            tenantLiquibase.setChangeLog(liquibase.getChangeLog());
            tenantLiquibase.setResourceLoader(liquibase.getResourceLoader());
            tenantLiquibase.afterPropertiesSet();
            if (tenantService.getTenantByMsmtTenantId(tenantId) == null) {
                tenantService.createTenant(tenant.getName(), tenant.getDomain(), tenant.getMaxUsers(), tenant.isActive(), tenantId);
            }
        } catch (LiquibaseException e) {
            throw new IllegalStateException("Could not create the tables of tenant " + tenantId, e);
        } finally {
            SecurityUtils.setCurrentTenantId(previousTenantId);
        }
    }
}
