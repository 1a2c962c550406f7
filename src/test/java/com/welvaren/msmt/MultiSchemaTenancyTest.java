package com.welvaren.msmt;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.Application;
import com.welvaren.database.TenantAwareDataSource;
import com.welvaren.scheduling.ScheduledTask;
import com.welvaren.scheduling.ScheduledTaskRunner;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.idm.TenantService;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.activiti.engine.ManagementService;
import org.activiti.engine.impl.asyncexecutor.multitenant.TenantAwareAsyncExecutor;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts a second application of its own with tenancy.model=isolated.
 */
class MultiSchemaTenancyTest extends AbstractIntegrationTest {

    @Autowired
    private ApplicationContext sharedContext;

    @Test
    void isolatedTenancyGivesEachTenantItsDatabaseAndExecutorAndRunsScheduledTasksPerTenant() throws Exception {
        assertThat(sharedContext.getBeanNamesForType(MsmtTenantInfoHolder.class)).isEmpty();
        assertThat(sharedContext.getBeanNamesForType(TenantAwareDataSource.class)).isEmpty();
        // as arguments, which come before application.properties
        try (ConfigurableApplicationContext app = new SpringApplicationBuilder(Application.class).run(
                "--tenancy.model=isolated",
                "--spring.datasource.url=jdbc:h2:mem:msmt-main;DB_CLOSE_DELAY=-1",
                "--msmt.datasource.url=jdbc:h2:mem:msmt-tenant-{tenantId};DB_CLOSE_DELAY=-1",
                "--email.server.embedded=false", "--elastic-search.server.embedded=false", "--event.processing.enabled=false")) {
            assertThat(app.getBean(ScheduledTaskRunner.class)).isInstanceOf(MsmtScheduledTaskRunner.class);
            TenantService tenantService = app.getBean(TenantService.class);
            Long a = tenantService.createTenant("a", null, null, true).getId();
            Long b = tenantService.createTenant("b", null, null, true).getId();

            MsmtTenantValidityCheckRunnable validityCheck = app.getBean(MsmtTenantValidityCheckRunnable.class);
            TenantAwareDataSource dataSource = app.getBean(TenantAwareDataSource.class);
            TenantAwareAsyncExecutor asyncExecutor = app.getBean(TenantAwareAsyncExecutor.class);
            validityCheck.run();
            assertThat(dataSource.getRegisteredTenantIds()).containsExactlyInAnyOrder(a, b);
            assertThat(asyncExecutor.getTenantIds()).containsExactlyInAnyOrder(a.toString(), b.toString());

            // the tenant's own database, with the engine's tables
            SecurityUtils.setCurrentTenantId(a);
            try (Connection connection = dataSource.getConnection()) {
                assertThat(connection.getMetaData().getURL()).contains("msmt-tenant-" + a);
                assertThat(app.getBean(ManagementService.class).getTableCount()).containsKey("ACT_RU_TASK");
            } finally {
                SecurityUtils.clearCurrentTenantId();
            }

            List<Long> runFor = new ArrayList<>();
            app.getBean(ScheduledTaskRunner.class).runTask(new ScheduledTask() {
                public String getName() {
                    return "record";
                }

                public void executeTask() {
                    runFor.add(SecurityUtils.getCurrentTenantId());
                }
            });
            assertThat(runFor).containsExactly(a, b);

            tenantService.deleteTenant(b);
            validityCheck.run();
            assertThat(dataSource.getRegisteredTenantIds()).containsExactly(a);
            assertThat(asyncExecutor.getTenantIds()).containsExactly(a.toString());
        }
    }
}
