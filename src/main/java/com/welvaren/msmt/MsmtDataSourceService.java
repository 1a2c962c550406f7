package com.welvaren.msmt;

import com.welvaren.api.datasource.DataSourceBuilderOverride;
import com.welvaren.database.TenantAwareDataSource;
import com.welvaren.domain.idm.Tenant;
import com.welvaren.repository.idm.TenantRepository;
import com.welvaren.security.SecurityUtils;

import javax.sql.DataSource;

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

    /**
     * Registers the tenant's database and creates (or updates) the process engine's tables in it.
     */
    public void createAndRegisterTenantDataSource(Long tenantId) {
        DataSource dataSource;
        if (dataSourceBuilderOverride != null) {
            Tenant tenant = tenantRepository.findById(tenantId).orElse(null);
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
        } finally {
            SecurityUtils.setCurrentTenantId(previousTenantId);
        }
    }
}
