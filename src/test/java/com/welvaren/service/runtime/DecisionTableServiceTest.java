/*
 * Integration tests for DMN decision tables at runtime. Deployment rows are written straight into
 * the DMN tables with JDBC, the way an app deployment leaves them. The tests then list, fetch and
 * convert those tables through the service, run them from a process service task, and read back
 * the audit trail each run stores. Each table's XML is built from editor JSON by the converters,
 * so the rule expressions read back are the ones written here. Deployment ids and ad hoc tenant
 * names come from one shared counter so they stay unique.
 */
package com.welvaren.service.runtime;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.dmn.engine.domain.entity.DmnDecisionTable;
import com.welvaren.dmn.xml.converter.DmnXMLConverter;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.runtime.DecisionAudit;
import com.welvaren.editor.dmn.converter.DmnJsonConverter;
import com.welvaren.model.common.ResultListDataRepresentation;
import com.welvaren.model.runtime.DecisionAuditRepresentation;
import com.welvaren.model.runtime.RuntimeDecisionTableRepresentation;
import com.welvaren.repository.runtime.DecisionAuditRepository;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.context.SecurityContextHolder;

class DecisionTableServiceTest extends AbstractIntegrationTest {

    /**
     * Starting from the current time keeps ids apart from deployment rows written in earlier runs
     * against the same database.
     */
    private static final AtomicLong DEPLOYMENT_IDS = new AtomicLong(System.currentTimeMillis());

    @Autowired private DecisionTableService decisionTableService;
    @Autowired private DecisionAuditService decisionAuditService;
    @Autowired private DecisionAuditRepository decisionAuditRepository;
    @Autowired private JdbcTemplate jdbcTemplate;
    @Autowired private ObjectMapper objectMapper;

    @AfterEach
    void clearUser() {
        // Clears the logged-in user so it does not carry over to the next test.
        SecurityContextHolder.clearContext();
    }

    /**
     * FIRST hit policy with two complementary rules split at limit: for limit 100 the rules are ">
     * 100" for gold and "<= 100" for none, so 150 gives gold and 50 none.
     */
    private Long deployTable(String key, int version, int limit, String tenantId) throws Exception {
        return deployTable(key, version, tenantId, "FIRST", "> " + limit, "<= " + limit);
    }

    /**
     * Stores a DMN deployment of one table as an app deployment leaves it: the XML converted from the
     * editor JSON (amount in, discount out: 'gold' on the first condition, 'none' on the second) and its row.
     */
    private Long deployTable(String key, int version, String tenantId, String hitIndicator, String gold, String none) throws Exception {
        ObjectNode json = objectMapper.createObjectNode().put("key", key).put("name", "Discount").put("hitIndicator", hitIndicator);
        // One number input "amount" under column id in1 and one string output "discount" under
        // out1; each rule maps those column ids to expressions.
        json.putArray("inputExpressions").addObject().put("id", "in1").put("variableId", "amount").put("type", "number");
        json.putArray("outputExpressions").addObject().put("id", "out1").put("variableId", "discount").put("type", "string");
        ArrayNode rules = json.putArray("rules");
        // Outputs are quoted string literals, so the process variable holds gold without quotes.
        rules.addObject().put("in1", gold).put("out1", "'gold'");
        rules.addObject().put("in1", none).put("out1", "'none'");
        // The version goes into the converted definition as well as into the table row below.
        byte[] xml = new DmnXMLConverter().convertToXML(new DmnJsonConverter().convertToDmn(json, 1L, version, new Date()));
        Long deploymentId = DEPLOYMENT_IDS.incrementAndGet();
        // The table row below points back to this XML by deployment id and resource name
        // "<key>.dmn".
        jdbcTemplate.update("INSERT INTO DMN_DEPLOYMENT_RESOURCE (NAME, DEPLOYMENT_ID, RESOURCE_BYTES) VALUES (?, ?, ?)", key + ".dmn", deploymentId, xml);
        jdbcTemplate.update("INSERT INTO DMN_DECISION_TABLE (NAME, DECISION_KEY, VERSION_, DEPLOYMENT_ID, RESOURCE_NAME, TENANT_ID) VALUES (?, ?, ?, ?, ?, ?)",
                "Discount", key, version, deploymentId, key + ".dmn", tenantId);
        return deploymentId;
    }

    /**
     * Deploys, under a new key, a process whose service task runs the table with the given key
     * through the decision delegate, then stops at user task "wait" so the instance stays alive
     * for its variables to be read. With waitFirst, user task "check" comes first, so the decision
     * runs when that task is completed instead of at start. The returned value is used as the key
     * to start instances by.
     */
    private String runDecisionProcess(String tenantId, String key, boolean waitFirst) {
        return deployProcess(newKey(), "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"" + (waitFirst ? "check" : "decide") + "\"/>"
                + (waitFirst ? "<userTask id=\"check\"/><sequenceFlow id=\"f0\" sourceRef=\"check\" targetRef=\"decide\"/>" : "")
                + "<serviceTask id=\"decide\" name=\"Decide\" activiti:delegateExpression=\"${activiti_executeDecisionDelegate}\">"
                + "<extensionElements><activiti:field name=\"decisionTableReferenceKey\" stringValue=\"" + key + "\"/></extensionElements></serviceTask>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"decide\" targetRef=\"wait\"/><userTask id=\"wait\"/>"
                + "<sequenceFlow id=\"f3\" sourceRef=\"wait\" targetRef=\"end\"/><endEvent id=\"end\"/>", tenantId);
    }

    @Test
    void deployedTablesAreListedFetchedAndConverted() throws Exception {
        User user = newUser(null);
        login(user);
        // Tables of a user without a tenant are stored under "user_" plus the user id.
        String tenantId = "user_" + user.getId();
        String key = newKey();
        // Two versions of one key, split at 100 and at 200, each in its own deployment.
        Long firstDeployment = deployTable(key, 1, 100, tenantId);
        Long secondDeployment = deployTable(key, 2, 200, tenantId);

        // Without a deployment id both versions are listed; with one, only that deployment's
        // table.
        assertThat(decisionTableService.getDecisionTables(null).getData()).hasSize(2);
        List<RuntimeDecisionTableRepresentation> ofDeployment = decisionTableService.getDecisionTables(firstDeployment).getData();
        assertThat(ofDeployment).singleElement().extracting(RuntimeDecisionTableRepresentation::getVersion).isEqualTo(1);

        // By key and tenant the latest version is picked, the one in the second deployment.
        DmnDecisionTable latest = decisionTableService.getDmnDecisionTableByKey(key, tenantId);
        assertThat(latest.getDeploymentId()).isEqualTo(secondDeployment);
        assertThat(decisionTableService.getDecisionTable(latest.getId()).getKey()).isEqualTo(key);
        JsonNode editorJson = decisionTableService.getEditorJsonModelForDecisionTable(latest.getId());
        assertThat(editorJson.get("key").asText()).isEqualTo(key);
        // The editor JSON is rebuilt from the stored XML, so the first rule reads "> 200" as
        // written for version 2.
        assertThat(editorJson.get("rules").get(0).get("in1").asText()).isEqualTo("> 200");
        assertThat(editorJson.get("outputExpressions").get(0).get("variableId").asText()).isEqualTo("discount");
        assertThat(decisionTableService.getDmnDefinitionForDecisionTable(secondDeployment, key + ".dmn").getCurrentDecisionTable().getRules()).hasSize(2);

        // Sorted by version descending, page 0 of size 1: the total counts both versions while the
        // page holds only version 2.
        ResultListDataRepresentation<RuntimeDecisionTableRepresentation> page = decisionTableService.findDmnDecisionTable(null, key, null, null, "version", "desc", 0, 1);
        assertThat(page.getTotal()).isEqualTo(2);
        assertThat(page.getData()).singleElement().extracting(RuntimeDecisionTableRepresentation::getVersion).isEqualTo(2);
    }

    @Test
    void decisionTaskSetsTheOutputOfTheMatchingRule() throws Exception {
        // A tenant name built from the shared counter, so no other test's tables are in scope.
        String tenantId = "tenant_" + DEPLOYMENT_IDS.incrementAndGet();
        String key = newKey();
        deployTable(key, 1, 100, tenantId);
        String process = runDecisionProcess(tenantId, key, false);

        // The decision runs during start, and the "wait" task keeps each instance running so its
        // variable can still be read.
        String high = runtimeService.startProcessInstanceByKeyAndTenantId(process, Map.of("amount", 150), tenantId).getId();
        String low = runtimeService.startProcessInstanceByKeyAndTenantId(process, Map.of("amount", 50), tenantId).getId();

        assertThat(runtimeService.getVariable(high, "discount")).isEqualTo("gold");
        assertThat(runtimeService.getVariable(low, "discount")).isEqualTo("none");
    }

    @Test
    void eachRunLeavesAnAuditTrail() throws Exception {
        String tenantId = "tenant_" + DEPLOYMENT_IDS.incrementAndGet();
        String key = newKey();
        Long deploymentId = deployTable(key, 1, 100, tenantId);
        String process = runDecisionProcess(tenantId, key, false);
        String processInstanceId = runtimeService.startProcessInstanceByKeyAndTenantId(process, Map.of("amount", 150), tenantId).getId();

        List<DecisionAudit> audits = decisionAuditRepository.findByProcessInstanceId(processInstanceId);
        // One service task run leaves one audit row, named after the activity.
        assertThat(audits).singleElement().extracting(DecisionAudit::getActivityName).isEqualTo("Decide");
        // The trail holds the table model as JSON, the outputs of the run, and the input variables
        // as rendered.
        DecisionAuditRepresentation trail = decisionAuditService.getDecisionAuditTrail(audits.get(0).getId());
        assertThat(trail.isDecisionExecutionFailed()).isFalse();
        assertThat(objectMapper.readTree(trail.getDecisionModelJson()).get("key").asText()).isEqualTo(key);
        assertThat(objectMapper.readTree(trail.getAuditTrailJson()).get("outputVariables").get("discount").asText()).isEqualTo("gold");
        assertThat(trail.getRenderedVariables()).containsEntry("amount", 150);
        // Trails can also be listed by decision key and deployment.
        assertThat(decisionAuditService.getDecisionAuditTrails(key, deploymentId).getData()).hasSize(1);
    }

    @Test
    void aFailedRunKeepsItsAuditTrailAndTheProcessStaysWhereItWas() throws Exception {
        String tenantId = "tenant_" + DEPLOYMENT_IDS.incrementAndGet();
        String key = newKey();
        // UNIQUE hit policy with overlapping rules: 150 meets both "> 100" and "> 50", so
        // evaluation fails.
        deployTable(key, 1, tenantId, "UNIQUE", "> 100", "> 50");
        // With waitFirst the decision runs on completing "check", so starting the instance
        // succeeds.
        String processInstanceId = runtimeService.startProcessInstanceByKeyAndTenantId(runDecisionProcess(tenantId, key, true), Map.of("amount", 150), tenantId).getId();
        String checkId = taskService.createTaskQuery().processInstanceId(processInstanceId).singleResult().getId();

        // The failure comes out of complete, with the hit policy named in the message.
        assertThatThrownBy(() -> taskService.complete(checkId)).hasMessageContaining("UNIQUE");
        // The audit row outlasts the failed completion and is marked failed.
        assertThat(decisionAuditRepository.findByProcessInstanceId(processInstanceId)).singleElement().extracting(DecisionAudit::isDecisionExecutionFailed).isEqualTo(true);
        // The instance still waits at "check" with the same task, so the failed completion left no
        // progress.
        assertThat(taskService.createTaskQuery().processInstanceId(processInstanceId).singleResult().getId()).isEqualTo(checkId);
    }
}
