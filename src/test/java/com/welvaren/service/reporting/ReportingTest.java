/*
 * Integration tests for event-based reporting. Processes are deployed into a fresh tenant and run,
 * and the engine's event log rows are checked. Scheduled processing is then triggered by hand to
 * write those rows into Elasticsearch indices named per tenant, and reports and the report
 * catalogue are built from those indices. After any process run, indexEvents has to be called
 * before documents are searched or reports generated. Logged-in users live in the Spring security
 * context, which is cleared after each test. Private fields of shared beans swapped with
 * ReflectionTestUtils are put back in finally blocks.
 */
package com.welvaren.service.reporting;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.domain.idm.Tenant;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.reporting.MasterDetailTableDataRepresentation;
import com.welvaren.domain.reporting.MultiBarChart;
import com.welvaren.domain.reporting.PieChartDataRepresentation;
import com.welvaren.domain.reporting.ProcessDefinitionHeatMap;
import com.welvaren.domain.reporting.ReportDataElementRepresentation;
import com.welvaren.domain.reporting.ReportDataRepresentation;
import com.welvaren.domain.reporting.TableDataRepresentation;
import com.welvaren.domain.reporting.TableDataRepresentation.SimpleValueTableDataEntry;
import com.welvaren.domain.runtime.ActivitiEvent;
import com.welvaren.model.reporting.ReportDefinitionRepresentation;
import com.welvaren.model.reporting.ReportRepresentation;
import com.welvaren.repository.reporting.ActivitiEventRepository;
import com.welvaren.repository.runtime.ProcessedActivitiEventRepository;
import com.welvaren.service.api.ReportingIndexManager;
import com.welvaren.service.exception.BadRequestException;
import com.welvaren.service.exception.NotPermittedException;
import com.welvaren.service.reporting.eventhandler.ActivitiEventListener;
import com.welvaren.service.runtime.ActivitiEventProcessingService;
import com.welvaren.service.runtime.ActivitiEventProcessingServiceSchedulers;
import com.welvaren.util.ISO8601Utils;
import com.welvaren.util.TenantHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.activiti.engine.HistoryService;
import org.activiti.engine.history.HistoricVariableInstance;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.util.ReflectionTestUtils;

class ReportingTest extends AbstractIntegrationTest {

    @Autowired private HistoryService historyService;
    @Autowired private ActivitiEventRepository eventRepository;
    @Autowired private ProcessedActivitiEventRepository processedEventRepository;
    @Autowired private ActivitiEventListener eventListener;
    @Autowired private ActivitiEventProcessingService processingService;
    @Autowired private ActivitiEventProcessingServiceSchedulers schedulers;
    @Autowired private ReportingIndexManager indexManager;
    @Autowired private ReportingService reportingService;
    @Autowired private AlfrescoReportService reportService;
    /**
     * Reads, writes and refreshes indices directly, beside what the services do.
     */
    @Autowired private RestHighLevelClient client;
    /**
     * Edits the lock columns of the event log table, which no service call here sets to another
     * owner.
     */
    @Autowired private JdbcTemplate jdbcTemplate;
    @Autowired private ObjectMapper objectMapper;
    @Autowired private Environment environment;

    @AfterEach
    void clearUser() {
        // Tests log users in through the security context, and clearing it keeps one test's user
        // out of the next.
        SecurityContextHolder.clearContext();
    }

    /**
     * Creates a user in the given tenant (null for none) and logs them in with the given
     * capabilities; the user is returned so it can be passed to the services.
     */
    private User login(Long tenantId, String... capabilities) {
        User user = newUser(tenantId);
        login(user, capabilities);
        return user;
    }

    /**
     * Each call saves a new tenant under a unique name, so index names built from the tenant id
     * are not shared between tests.
     */
    private Long tenant() {
        Tenant tenant = new Tenant();
        tenant.setName("t" + newKey());
        return tenantRepository.save(tenant).getId();
    }

    /**
     * A process of one user task in the tenant, whose form field "secret" is not kept after the end.
     */
    private String deployTaskProcess(Long tenantId) {
        // runProcess always sets "secret", so processes deployed this way show whether the
        // variable is dropped from history.
        return deployTaskProcess(tenantId, "<activiti:nonpersistenceformfields variableName=\"secret\"/>");
    }

    /**
     * Deploys start, a user task "Check" assigned to kermit, and end, with the given extension
     * elements on the process; the key is new on each call, so the definition query returns a
     * single result.
     */
    private String deployTaskProcess(Long tenantId, String extension) {
        String key = newKey();
        String xml = BPMN_HEAD + "<process id=\"" + key + "\" name=\"Invoice\" isExecutable=\"true\">"
                + "<extensionElements>" + extension + "</extensionElements>"
                + "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"task\"/>"
                + "<userTask id=\"task\" name=\"Check\" activiti:assignee=\"kermit\"/>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"task\" targetRef=\"end\"/><endEvent id=\"end\"/></process></definitions>";
        // The deployment tenant is the numeric id with TenantHelper's prefix, the form the index
        // documents' tenantId is compared with later.
        repositoryService.createDeployment().tenantId(TenantHelper.TENANT_PREFIX + tenantId).addString(key + ".bpmn20.xml", xml).deploy();
        // Returns the definition id, not the key; callers start instances by id.
        return repositoryService.createProcessDefinitionQuery().processDefinitionKey(key).singleResult().getId();
    }

    /**
     * Starts an instance with "secret" and "amount" (12) and completes its only task, so the
     * instance has ended when this returns.
     */
    private String runProcess(String processDefinitionId) {
        Map<String, Object> variables = new HashMap<>();
        variables.put("secret", "s3cr3t");
        variables.put("amount", 12L);
        String processInstanceId = runtimeService.startProcessInstanceById(processDefinitionId, variables).getId();
        // singleResult is enough because the process has exactly one user task.
        taskService.complete(taskService.createTaskQuery().processInstanceId(processInstanceId).singleResult().getId());
        return processInstanceId;
    }

    /**
     * Reads the whole event log and keeps one instance's rows, since rows from other tests stay in
     * the table.
     */
    private List<ActivitiEvent> events(String processInstanceId) {
        return eventRepository.findAll().stream().filter(e -> processInstanceId.equals(e.getProcessInstanceId())).collect(Collectors.toList());
    }

    /**
     * Runs event processing, then refreshes every activiti* index so that searches and reports see
     * the documents just written.
     */
    private void indexEvents() throws Exception {
        schedulers.executeEventProcessing();
        client.indices().refresh(new RefreshRequest("activiti*"), RequestOptions.DEFAULT);
    }

    /**
     * Reads the source of one document by index and id.
     */
    private Map<String, Object> document(String index, String id) throws Exception {
        return client.get(new GetRequest(index, id), RequestOptions.DEFAULT).getSourceAsMap();
    }

    @Test
    void runningProcessesCapturesEventsAndDropsNonPersistentVariables() throws Exception {
        String processDefinitionId = deployTaskProcess(tenant());
        String processInstanceId = runProcess(processDefinitionId);

        // contains only requires these types to be present, so other event types in the log do not
        // fail the check.
        assertThat(events(processInstanceId).stream().map(ActivitiEvent::getType)).contains("HISTORIC_PROCESS_INSTANCE_CREATED",
                "HISTORIC_ACTIVITY_INSTANCE_CREATED", "HISTORIC_ACTIVITY_INSTANCE_ENDED", "SEQUENCEFLOW_TAKEN", "TASK_CREATED",
                "TASK_ASSIGNED", "VARIABLE_CREATED", "HISTORIC_PROCESS_INSTANCE_ENDED", "ACTIVITY_STARTED", "ACTIVITY_COMPLETED",
                "TASK_COMPLETED", "PROCESSINSTANCE_START");
        ActivitiEvent ended = events(processInstanceId).stream().filter(e -> e.getType().equals("HISTORIC_PROCESS_INSTANCE_ENDED")).findFirst().get();
        Map<?, ?> data = objectMapper.readValue(ended.getData(), Map.class);
        // The ended event's JSON data carries the deployment's tenant id and the end time as a
        // number rather than a formatted date.
        assertThat(data.get("tenantId")).isEqualTo(repositoryService.getProcessDefinition(processDefinitionId).getTenantId());
        assertThat(data.get("endTime")).isInstanceOf(Number.class);
        // "secret" was set at start, but history keeps only "amount" because of the non-persistent
        // form field.
        assertThat(historyService.createHistoricVariableInstanceQuery().processInstanceId(processInstanceId).list())
                .extracting(HistoricVariableInstance::getVariableName).containsExactly("amount");
        // an execution variable marked persist="false" is dropped too, without any non-persistent form field
        String executionVariables = runProcess(deployTaskProcess(tenant(), "<activiti:executionvariables variableName=\"secret\" persist=\"false\"/>"));
        assertThat(historyService.createHistoricVariableInstanceQuery().processInstanceId(executionVariables).list())
                .extracting(HistoricVariableInstance::getVariableName).containsExactly("amount");

        // event.persistence.generation.enabled=false: the processing service does not add the listener
        runtimeService.removeEventListener(eventListener);
        // With the listener removed from the engine, its environment is replaced by one with
        // generation off, and the processing service's listener list is narrowed to this listener
        // alone.
        ReflectionTestUtils.setField(eventListener, "environment", new MockEnvironment().withProperty("event.persistence.generation.enabled", "false"));
        // Keeps the original list so the finally block can put it back.
        Object listeners = ReflectionTestUtils.getField(processingService, "runtimeEventListeners");
        ReflectionTestUtils.setField(processingService, "runtimeEventListeners", Collections.singletonList(eventListener));
        try {
            // afterConstruct is what registers the listeners, so rerunning it with generation off
            // leaves the new run without any events.
            ReflectionTestUtils.invokeMethod(processingService, "afterConstruct");
            assertThat(events(runProcess(processDefinitionId))).isEmpty();
        } finally {
            // afterConstruct still sees the one-element list here, so it registers again only the
            // listener removed above; the full list is restored afterwards.
            ReflectionTestUtils.setField(eventListener, "environment", environment);
            ReflectionTestUtils.invokeMethod(processingService, "afterConstruct");
            ReflectionTestUtils.setField(processingService, "runtimeEventListeners", listeners);
        }
    }

    @Test
    void scheduledProcessingIndexesEventsThenMovesThem() throws Exception {
        Long tenantId = tenant();
        String processDefinitionId = deployTaskProcess(tenantId);
        String processInstanceId = runProcess(processDefinitionId);
        // an event locked long ago by another node is left to the expired event processing
        Long stale = events(processInstanceId).stream().filter(e -> e.getType().equals("VARIABLE_CREATED") && new String(e.getData()).contains("\"amount\"")).findFirst().get().getLogNr();
        // The lock time is set a day back, so the lock counts as expired for the later
        // expired-event pass.
        jdbcTemplate.update("update ACT_EVT_LOG set LOCK_OWNER_ = 'other', LOCK_TIME_ = ? where LOG_NR_ = ?",
                Date.from(Instant.now().minus(1, ChronoUnit.DAYS)), stale);

        indexEvents();
        // Tenant indices are named activiti-tenant-<id>-<type>.
        String prefix = "activiti-tenant-" + tenantId + "-";
        Map<String, Object> instance = document(prefix + "process-instances", processInstanceId);
        // The instance document carries create time, end time and duration, and a tenantId of
        // "tenant_" plus the numeric id.
        assertThat(instance).containsKeys("createTime", "endTime", "duration").containsEntry("tenantId", "tenant_" + tenantId);
        // The activity document id joins definition id, instance id, execution id and activity id
        // with dots, so the execution id is looked up from history first.
        String executionId = historyService.createHistoricActivityInstanceQuery().processInstanceId(processInstanceId).activityId("task")
                .singleResult().getExecutionId();
        Map<String, Object> activity = document(prefix + "process-instance-activities",
                processDefinitionId + "." + processInstanceId + "." + executionId + ".task");
        // startTime and endTime are stored as lists; one pass through the task gives one entry
        // each.
        assertThat((List<?>) activity.get("startTime")).hasSize(1);
        assertThat((List<?>) activity.get("endTime")).hasSize(1);
        assertThat(((Number) activity.get("duration")).longValue()).isGreaterThanOrEqualTo(0);
        // Completed-task documents are keyed by the historic task id.
        Map<String, Object> task = document(prefix + "completed-tasks",
                historyService.createHistoricTaskInstanceQuery().processInstanceId(processInstanceId).singleResult().getId());
        assertThat(task).containsEntry("name", "Check").containsEntry("assignee", "kermit").containsKey("duration");
        // Variable documents are keyed by instance id and variable name.
        Map<String, Object> variable = document(prefix + "variables", processInstanceId + ".amount");
        // The "amount" event was skipped, so its document is either missing or lacks the
        // createTime that event would add.
        assertThat(variable == null || !variable.containsKey("createTime")).isTrue();
        // The stale row stays unprocessed until the expired pass runs.
        assertThat(eventRepository.findById(stale).get().isProcessed()).isFalse();

        // The expired pass takes over the stale lock; only the variables index is refreshed
        // because only that document is read next.
        schedulers.expiredEventProcessing();
        client.indices().refresh(new RefreshRequest(prefix + "variables"), RequestOptions.DEFAULT);
        // longValue 12 is the 12L set in runProcess, which the JSON map returns as an Integer.
        assertThat(document(prefix + "variables", processInstanceId + ".amount")).containsKey("createTime").containsEntry("longValue", 12);
        assertThat(events(processInstanceId)).allMatch(ActivitiEvent::isProcessed);

        // Processed events are moved out of the log: they are gone from the event table and
        // present in the processed table under the same log number.
        schedulers.executeActionOnProcessedEventsAsync();
        assertThat(events(processInstanceId)).isEmpty();
        assertThat(processedEventRepository.findById(stale)).isPresent();
    }

    @Test
    void indicesForTenantsAndUserAliasesAreCreated() throws Exception {
        Long tenantId = tenant();
        User tenantUser = login(tenantId);
        // A second user without a tenant, for the per-user alias below.
        User soloUser = login((Long) null);
        indexManager.createDefaultActivitiIndices();
        // Both names are in one exists request, so each default index has to be there.
        assertThat(client.indices().exists(new GetIndexRequest("activiti-process-instances", "activiti-variables"), RequestOptions.DEFAULT)).isTrue();

        // A tenant user reads the tenant's own index, which exists once asked for.
        String tenantIndex = indexManager.getIndexForUser(tenantUser, "variables");
        assertThat(tenantIndex).isEqualTo("activiti-tenant-" + tenantId + "-variables");
        assertThat(client.indices().exists(new GetIndexRequest(tenantIndex), RequestOptions.DEFAULT)).isTrue();

        // A user without a tenant gets a per-user name, which the search below shows to be an
        // alias over the shared index.
        String alias = indexManager.getIndexForUser(soloUser, "completed-tasks");
        assertThat(alias).isEqualTo("activiti-user-" + soloUser.getId() + "-completed-tasks");
        // One document owned by this user ("user_" plus the id, as the last assertion shows) and
        // one by "user_0" go into the shared index.
        for (String owner : new String[] { TenantHelper.getTenantIdForUser(soloUser), "user_0" }) {
            client.index(new IndexRequest("activiti-completed-tasks").source(Collections.singletonMap("tenantId", owner)), RequestOptions.DEFAULT);
        }
        // Search only sees refreshed documents; the alias search must return this user's document
        // alone, so the alias filters on tenantId.
        client.indices().refresh(new RefreshRequest("activiti-completed-tasks"), RequestOptions.DEFAULT);
        assertThat(client.search(new SearchRequest(alias), RequestOptions.DEFAULT).getHits().getHits())
                .extracting(hit -> hit.getSourceAsMap().get("tenantId")).containsExactly("user_" + soloUser.getId());
    }

    @Test
    void theFiveReportsAreGeneratedFromIndexedProcesses() throws Exception {
        Long tenantId = tenant();
        User user = login(tenantId);
        String processDefinitionId = deployTaskProcess(tenantId);
        // Maps instance id to vendor so each detail table can be matched to its row.
        Map<String, String> vendorOf = new HashMap<>();
        // The size check runs after the put, so the instances at sizes 1 and 2 complete their task
        // and the third stays running.
        for (String vendor : new String[] { "Paperworks", "Steel & Co", "Coffee Ltd" }) {
            String id = runtimeService.startProcessInstanceById(processDefinitionId, Collections.singletonMap("vendor", vendor)).getId();
            vendorOf.put(id, vendor);
            if (vendorOf.size() < 3) {
                taskService.complete(taskService.createTaskQuery().processInstanceId(id).singleResult().getId());
            }
        }
        indexEvents();

        // Start and end are both today, so the range covers the instances run in this test.
        Map<String, Object> dateRange = new HashMap<>();
        dateRange.put("startDate", ISO8601Utils.format(new Date(), false));
        dateRange.put("endDate", ISO8601Utils.format(new Date(), false));
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("processDefinitionId", processDefinitionId);
        parameters.put("dateRange", dateRange);
        parameters.put("dateRangeInterval", "byDay");
        parameters.put("status", "All");
        parameters.put("taskName", "Check");
        // The SLA value 3600 corresponds to the duration 3600_000 of the task document indexed
        // below, the test's own "exactly the SLA" case.
        parameters.put("duration", 3600);
        // How many slow instances the process overview lists; removed near the end to show the
        // report still generates without it.
        parameters.put("slowProcessInstanceInteger", 5);
        parameters.put("typeFiltering", true);

        Map<String, ReportDataRepresentation> reports = new HashMap<>();
        // Every registered generator must describe its parameters with name keys and build a
        // report from the same map; exactly five are registered.
        for (String generatorId : reportingService.getReportGenerators().keySet()) {
            assertThat(reportingService.getParameters(generatorId, parameters)).contains("\"nameKey\"");
            reports.put(generatorId, reportingService.generateReport(generatorId, user, parameters));
        }
        assertThat(reports).hasSize(5);

        // The two completed tasks ran well under the SLA, so the OK slice holds 2.
        PieChartDataRepresentation sla = (PieChartDataRepresentation) reports.get("report.generator.task.sla").getElements().get(0);
        assertThat(sla.getValues()).anySatisfy(value -> assertThat(value).containsEntry("key", "OK").containsEntry("y", 2L));
        // a task that took exactly the SLA is within it
        client.index(new IndexRequest(indexManager.getIndexForUser(user, "completed-tasks")).source("processDefinitionId", processDefinitionId,
                "name", "Check", "timeStamp", new Date().getTime(), "duration", 3600_000L), RequestOptions.DEFAULT);
        // indexEvents refreshes the completed-tasks index too, so the report sees the document
        // just written.
        indexEvents();
        sla = (PieChartDataRepresentation) reportingService.generateReport("report.generator.task.sla", user, parameters).getElements().get(0);
        // OK now holds 3, so a duration equal to the SLA counts as within it.
        assertThat(sla.getValues()).anySatisfy(value -> assertThat(value).containsEntry("key", "OK").containsEntry("y", 3L));
        ProcessDefinitionHeatMap heatMap = (ProcessDefinitionHeatMap) reports.get("report.generator.processinstance.heatmap").getElements().stream()
                .filter(e -> e instanceof ProcessDefinitionHeatMap).findFirst().get();
        // The heat map counts by activity id, here the user task "task".
        assertThat(heatMap.getTotalCountValues()).containsKey("task");
        assertThat(reports.get("report.generator.task.overview").getElements()).anyMatch(e -> e instanceof MultiBarChart || e instanceof TableDataRepresentation);
        // the slowest instances: the running one has an empty duration cell, the finished ones their hours
        MasterDetailTableDataRepresentation slowest = (MasterDetailTableDataRepresentation) reports.get("report.generator.p.overview").getElements()
                .stream().filter(e -> e instanceof MasterDetailTableDataRepresentation).findFirst().get();
        assertThat(slowest.getRows()).extracting(row -> ((SimpleValueTableDataEntry) row.get(0)).getValue())
                .hasSize(3).containsOnlyOnce((Object) null).filteredOn(Objects::nonNull).allMatch(hours -> hours instanceof Double);
        // each slow instance's detail table holds its own variables, with the default filter and for completed instances
        for (String status : new String[] { null, "complete" }) {
            parameters.put("status", status);
            MasterDetailTableDataRepresentation table = (MasterDetailTableDataRepresentation) reportingService.generateReport("report.generator.p.overview", user, parameters)
                    .getElements().stream().filter(e -> e instanceof MasterDetailTableDataRepresentation).findFirst().get();
            assertThat(table.getRows()).hasSize(status == null ? 3 : 2);
            for (int i = 0; i < table.getRows().size(); i++) {
                // Column 1 holds the instance id, and detail tables line up with rows by index, so
                // each detail table is checked against that instance's vendor.
                Object id = ((SimpleValueTableDataEntry) table.getRows().get(i).get(1)).getValue();
                // Only "vendor" was set on these instances, so each detail table has exactly that
                // one variable row.
                assertThat(table.getDetailTables().get(i).getRows()).extracting(row -> ((SimpleValueTableDataEntry) row.get(0)).getValue(),
                        row -> ((SimpleValueTableDataEntry) row.get(1)).getValue()).containsExactly(tuple("vendor", vendorOf.get(id)));
            }
        }
        // without the number of slow instances to show, the report still generates
        parameters.remove("slowProcessInstanceInteger");
        assertThat(reportingService.generateReport("report.generator.p.overview", user, parameters).getElements())
                .anyMatch(e -> e instanceof MasterDetailTableDataRepresentation);
        List<String> titles = reports.get("report.generator.process.definition.overview").getElements().stream()
                .map(ReportDataElementRepresentation::getTitleKey).collect(Collectors.toList());
        assertThat(titles).isNotEmpty();
        // The serialized overview names the process, "Invoice" from the deployed XML.
        assertThat(objectMapper.writeValueAsString(reports.get("report.generator.process.definition.overview"))).contains("Invoice");
    }

    @Test
    void reportCatalogueOfAUser() throws Exception {
        // Nobody is logged in, so the catalogue is refused.
        assertThatThrownBy(() -> reportService.getReportsForUser()).isInstanceOf(NotPermittedException.class);
        User user = login(tenant(), "access-reports");
        // A user with access-reports gets five default reports.
        reportService.generateDefaultReportsForUser();
        List<ReportRepresentation> reports = reportService.getReportsForUser();
        assertThat(reports).hasSize(5);

        ReportDefinitionRepresentation definition = new ReportDefinitionRepresentation();
        definition.setName("Mine");
        definition.setType("report");
        definition.setReportGeneratorId("report.generator.process.definition.overview");
        // saveReport stores a copy under the name in "__reportName", keeping the other parameters
        // in the copy's definition.
        Long id = reportService.addReportDefinition(definition).getId();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("__reportName", "Copy");
        parameters.put("status", "All");
        reportService.saveReport(id, parameters);
        // The copy is found by name because saveReport's result is not used.
        Long copyId = reportService.getReportsForUser().stream().filter(r -> r.getName().equals("Copy")).findFirst().get().getId();
        assertThat(reportService.getReportParameters(copyId).getDefinition()).contains("\"value\":\"All\"");

        // Renaming is accepted; an update with a "title" key is refused as a bad request.
        reportService.updateReport(id, Collections.singletonMap("name", "Renamed"));
        assertThatThrownBy(() -> reportService.updateReport(id, Collections.singletonMap("title", "x"))).isInstanceOf(BadRequestException.class);
        // An empty parameter map still gives a report with elements.
        assertThat(reportService.generateReport(id, new HashMap<>())).contains("\"elements\"");
        MockHttpServletResponse response = new MockHttpServletResponse();
        // "__reportName" also names the CSV attachment.
        reportService.exportReportToCsv(response, id, Collections.singletonMap("__reportName", "overview"));
        assertThat(response.getHeader("Content-Disposition")).contains("overview.csv");
        assertThat(response.getContentAsString()).isNotEmpty();
        // Logging in again without access-reports makes the export refused; the capability is
        // given back for the rest of the test.
        login(user);
        assertThatThrownBy(() -> reportService.exportReportToCsv(new MockHttpServletResponse(), id, new HashMap<>())).isInstanceOf(NotPermittedException.class);
        login(user, "access-reports");

        reportService.deleteReport(copyId);
        assertThat(reportService.getReportsForUser()).extracting(ReportRepresentation::getName).contains("Renamed").doesNotContain("Copy");
        // resetReports leaves the user with no reports, the renamed one and the defaults included.
        reportService.resetReports();
        assertThat(reportService.getReportsForUser()).isEmpty();
    }
}
