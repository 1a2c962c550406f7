/*
 * Tests the isolated tenancy model by starting a second application beside the shared context. The
 * second application has its own H2 in-memory databases: a main one plus one per tenant, named
 * from the {tenantId} pattern. The first test checks that the tenancy beans exist only there, and
 * that the validity-check runnable registers and unregisters each tenant's data source and async
 * executor. It also checks that scheduled tasks run once per tenant. The second test runs
 * REST-calling processes in two tenants against a LocalHttpServer, then checks history and the
 * Elasticsearch-backed report per tenant. The current tenant is thread state set through
 * SecurityUtils and cleared in finally blocks.
 */
package com.welvaren.msmt;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.Application;
import com.welvaren.LocalHttpServer;
import com.welvaren.database.TenantAwareDataSource;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.reporting.TableDataRepresentation;
import com.welvaren.scheduling.ScheduledTask;
import com.welvaren.scheduling.ScheduledTaskRunner;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.api.EndpointService;
import com.welvaren.service.idm.TenantService;
import com.welvaren.service.reporting.ReportingService;
import com.welvaren.service.runtime.ActivitiEventProcessingServiceSchedulers;
import com.welvaren.util.TenantHelper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ManagementService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.impl.asyncexecutor.multitenant.TenantAwareAsyncExecutor;
import org.activiti.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.activiti.engine.impl.persistence.StrongUuidGenerator;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts a second application of its own with tenancy.model=isolated.
 */
class MultiSchemaTenancyTest extends AbstractIntegrationTest {

    /**
     * This is the shared context from the base class; its environment supplies the Elasticsearch
     * port, so the second application indexes into the same node.
     */
    @Autowired
    private ApplicationContext sharedContext;

    /**
     * The second application, its databases named after the given name; reports go to the shared node under their own
     * index prefix, and the tests run the event processing themselves.
     */
    private ConfigurableApplicationContext isolatedApp(String name) {
        // as arguments, which come before application.properties
        return new SpringApplicationBuilder(Application.class).run("--tenancy.model=isolated",
                "--spring.datasource.url=jdbc:h2:mem:" + name + "-main;DB_CLOSE_DELAY=-1",
                "--msmt.datasource.url=jdbc:h2:mem:" + name + "-tenant-{tenantId};DB_CLOSE_DELAY=-1",
                "--email.server.embedded=false", "--elastic-search.server.embedded=false",
                "--elastic-search.server.port=" + sharedContext.getEnvironment().getProperty("elastic-search.server.port"),
                "--elastic-search.tenant.index.prefix=activiti-" + name + "-", "--event.processing.cronExpression=-",
                "--event.processing.expired.cronExpression=-", "--event.processing.processed.action.cronExpression=-");
    }

    @Test
    void isolatedTenancyGivesEachTenantItsDatabaseAndExecutorAndRunsScheduledTasksPerTenant() throws Exception {
        // The shared context starts without tenancy.model=isolated and must have neither bean,
        // which shows both are created only under the isolated model.
        assertThat(sharedContext.getBeanNamesForType(MsmtTenantInfoHolder.class)).isEmpty();
        assertThat(sharedContext.getBeanNamesForType(TenantAwareDataSource.class)).isEmpty();
        // try-with-resources closes the second context at the end of the test. Because
        // DB_CLOSE_DELAY=-1 keeps H2 memory databases until the JVM exits, each test passes its
        // own name so their databases never overlap.
        try (ConfigurableApplicationContext app = isolatedApp("msmt")) {
            assertThat(app.getBean(ScheduledTaskRunner.class)).isInstanceOf(MsmtScheduledTaskRunner.class);
            TenantService tenantService = app.getBean(TenantService.class);
            Long a = tenantService.createTenant("a", null, null, true).getId();
            Long b = tenantService.createTenant("b", null, null, true).getId();

            MsmtTenantValidityCheckRunnable validityCheck = app.getBean(MsmtTenantValidityCheckRunnable.class);
            TenantAwareDataSource dataSource = app.getBean(TenantAwareDataSource.class);
            TenantAwareAsyncExecutor asyncExecutor = app.getBean(TenantAwareAsyncExecutor.class);
            // The check is run directly instead of waiting for a schedule. After it, both tenants
            // are registered with the routing data source and with the async executor, which keys
            // tenants by their id as a string.
            validityCheck.run();
            assertThat(dataSource.getRegisteredTenantIds()).containsExactlyInAnyOrder(a, b);
            assertThat(asyncExecutor.getTenantIds()).containsExactlyInAnyOrder(a.toString(), b.toString());

            // the tenant's own database, with the engine's tables
            SecurityUtils.setCurrentTenantId(a);
            // With tenant a current, getConnection routes to a's own database, whose URL comes
            // from the msmt.datasource.url pattern. For a = 1 that is jdbc:h2:mem:msmt-tenant-1.
            // The table count shows the engine's tables were created there.
            try (Connection connection = dataSource.getConnection()) {
                assertThat(connection.getMetaData().getURL()).contains("msmt-tenant-" + a);
                assertThat(app.getBean(ManagementService.class).getTableCount()).containsKey("ACT_RU_TASK");
            } finally {
                // Clearing in finally keeps the tenant from leaking into the later steps, which
                // must run with no tenant set.
                SecurityUtils.clearCurrentTenantId();
            }

            List<Long> runFor = new ArrayList<>();
            // The anonymous task records the current tenant id each time it runs.
            // containsExactly(a, b) then proves runTask ran it once per tenant, in order a then b,
            // with that tenant set.
            app.getBean(ScheduledTaskRunner.class).runTask(new ScheduledTask() {
                public String getName() {
                    return "record";
                }

                public void executeTask() {
                    runFor.add(SecurityUtils.getCurrentTenantId());
                }
            });
            assertThat(runFor).containsExactly(a, b);

            // After b is deleted, a second validity check must drop b from both the data source
            // and the executor, leaving only a.
            tenantService.deleteTenant(b);
            validityCheck.run();
            assertThat(dataSource.getRegisteredTenantIds()).containsExactly(a);
            assertThat(asyncExecutor.getTenantIds()).containsExactly(a.toString());
        }
    }

    @Test
    void isolatedTenantsRunRestCallsWithIdsThatNeverRepeatAndReportJustTheirOwnProcesses() throws Exception {
        // The database name differs from the first test's, and the HTTP server is closed together
        // with the context.
        try (ConfigurableApplicationContext app = isolatedApp("msmt-jobs"); LocalHttpServer server = new LocalHttpServer()) {
            // The JSON answer {"n": 42} is what the response mapping below turns into the integer
            // process variable n.
            server.answer = "{\"n\": 42}";
            TenantService tenantService = app.getBean(TenantService.class);
            RepositoryService repository = app.getBean(RepositoryService.class);
            HistoryService history = app.getBean(HistoryService.class);
            List<Long> tenants = List.of(tenantService.createTenant("a", null, null, true).getId(),
                    tenantService.createTenant("b", null, null, true).getId());
            // Registering the tenants here must happen before any per-tenant work below, so that
            // their databases can be reached.
            app.getBean(MsmtTenantValidityCheckRunnable.class).run();
            // ids that no tenant database counts, so they cannot repeat across tenants
            assertThat(app.getBean(ProcessEngineConfigurationImpl.class).getIdGenerator()).isInstanceOf(StrongUuidGenerator.class);
            Map<Long, Long> ownIds = new HashMap<>();
            Map<Long, String> definitions = new HashMap<>();
            for (Long tenant : tenants) {
                SecurityUtils.setCurrentTenantId(tenant);
                // While the tenant is current, getTenantByMsmtTenantId gives the tenant row's own
                // id. That id names the endpoint's tenant, the engine tenant id and the report
                // user.
                ownIds.put(tenant, tenantService.getTenantByMsmtTenantId(tenant).getId());
                // Each tenant gets an endpoint pointing at the local server's port with path
                // "/api"; its id becomes the task's baseEndpoint field.
                Long endpointId = app.getBean(EndpointService.class).createConfiguration(ownIds.get(tenant), "api", "http", "localhost",
                        server.port(), "/api", null, null).getId();
                // Both tenants deploy the same key "call": start, a service task that sends a GET
                // through the restCallDelegate bean and maps the JSON property n to an integer
                // variable n, then end. The key can repeat because each tenant has its own
                // database.
                String xml = BPMN_HEAD + "<process id=\"call\" isExecutable=\"true\"><startEvent id=\"start\"/>"
                        + "<sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"rest\"/>"
                        + "<serviceTask id=\"rest\" activiti:delegateExpression=\"${activiti_restCallDelegate}\"><extensionElements>"
                        + "<activiti:field name=\"baseEndpoint\"><activiti:string>" + endpointId + "</activiti:string></activiti:field>"
                        + "<activiti:field name=\"httpMethod\"><activiti:string>GET</activiti:string></activiti:field>"
                        + "<modeler:response-mapping xmlns:modeler=\"http://welvaren.com/modeler\" modeler:jsonPropertyName=\"n\""
                        + " modeler:processVariableType=\"integer\" modeler:processVariableName=\"n\"/></extensionElements></serviceTask>"
                        + "<sequenceFlow id=\"f2\" sourceRef=\"rest\" targetRef=\"end\"/><endEvent id=\"end\"/></process></definitions>";
                // The engine tenant id is TenantHelper.TENANT_PREFIX plus the own id, and each
                // definition id is kept so that instances start by id within their tenant.
                String deploymentId = repository.createDeployment().tenantId(TenantHelper.TENANT_PREFIX + ownIds.get(tenant))
                        .addString("call.bpmn20.xml", xml).deploy().getId();
                definitions.put(tenant, repository.createProcessDefinitionQuery().deploymentId(deploymentId).singleResult().getId());
            }
            // alternately in both tenants, one more in the first
            int starts = 7;
            // i % 2 alternates tenants: i = 0, 2, 4 and 6 start in the first tenant (4 instances),
            // and i = 1, 3 and 5 in the second (3 instances).
            for (int i = 0; i < starts; i++) {
                SecurityUtils.setCurrentTenantId(tenants.get(i % 2));
                String id = app.getBean(RuntimeService.class).startProcessInstanceById(definitions.get(tenants.get(i % 2))).getId();
                // The service task has no wait state, so the REST call has run before
                // startProcessInstanceById returns, and the variable n = 42 is already in history.
                assertThat(history.createHistoricVariableInstanceQuery().processInstanceId(id).singleResult().getValue()).isEqualTo(42);
            }

            // Event processing starts with no current tenant. The per-tenant report checks below
            // need events from both tenants, so this one call has to reach each tenant itself.
            SecurityUtils.clearCurrentTenantId();
            app.getBean(ActivitiEventProcessingServiceSchedulers.class).executeEventProcessing();
            // The index pattern matches the "activiti-msmt-jobs-" prefix given to this
            // application, and the refresh makes the just-indexed documents visible to the
            // report's searches.
            app.getBean(RestHighLevelClient.class).indices().refresh(new RefreshRequest("activiti-msmt-jobs-*"), RequestOptions.DEFAULT);
            for (Long tenant : tenants) {
                SecurityUtils.setCurrentTenantId(tenant);
                // The first tenant gets (7 + 1) / 2 = 4 and the second 7 / 2 = 3, matching the
                // alternating starts above.
                long own = tenant.equals(tenants.get(0)) ? (starts + 1) / 2 : starts / 2;
                // The query runs in the current tenant's database, so it counts only that tenant's
                // finished instances.
                assertThat(history.createHistoricProcessInstanceQuery().finished().count()).isEqualTo(own);
                // The user is never saved; it only carries the own tenant id that scopes the
                // report.
                User user = new User();
                user.setTenantId(ownIds.get(tenant));
                TableDataRepresentation general = (TableDataRepresentation) app.getBean(ReportingService.class)
                        .generateReport("report.generator.process.definition.overview", user, new HashMap<>()).getElements().get(0);
                // The cell at row index 1, column index 1 of the first report element must equal
                // the tenant's own count, for example "4" for the first tenant, so the report sees
                // none of the other tenant's instances.
                assertThat(general.toCsv().get(1)[1]).isEqualTo(String.valueOf(own));
            }
        } finally {
            // This outer finally clears the tenant even when an assertion inside the loops fails.
            SecurityUtils.clearCurrentTenantId();
        }
    }
}
