/*
 * Serves deployed decision tables to the runtime app by wrapping DmnRepositoryService and, for
 * process lookups, the Activiti RepositoryService. List and search results become
 * RuntimeDecisionTableRepresentation rows inside a ResultListDataRepresentation. DMN XML is read
 * through a factory from XmlUtil and turned by the shared converters into a DmnDefinition or the
 * editor JSON model. For a process definition, after a tenant permission check, its decision
 * service tasks supply table keys that are resolved in the DMN deployment linked to the process's
 * app deployment.
 */
package com.welvaren.service.runtime;

import com.welvaren.dmn.engine.DmnRepositoryService;
import com.welvaren.dmn.engine.domain.entity.DmnDecisionTable;
import com.welvaren.dmn.model.DmnDefinition;
import com.welvaren.dmn.xml.converter.DmnXMLConverter;
import com.welvaren.dmn.xml.exception.DmnXMLException;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.runtime.RuntimeAppDeployment;
import com.welvaren.editor.dmn.converter.DmnJsonConverter;
import com.welvaren.editor.json.converter.DecisionTaskJsonConverter;
import com.welvaren.model.common.ResultListDataRepresentation;
import com.welvaren.model.runtime.RuntimeDecisionTableRepresentation;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.exception.NotPermittedException;
import com.welvaren.util.TenantHelper;
import com.welvaren.util.XmlUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.ProcessDefinition;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DecisionTableServiceImpl implements DecisionTableService {

    private static final Logger logger = LoggerFactory.getLogger(DecisionTableServiceImpl.class);

    @Autowired
    protected DmnRepositoryService dmnRepositoryService;

    @Autowired
    protected ObjectMapper objectMapper;

    @Autowired
    protected RepositoryService repositoryService;

    @Autowired
    protected RuntimeAppDefinitionInternalService runtimeAppDefinitionService;

    /**
     * Both converters are created once per service instance and reused by every call.
     */
    protected DmnXMLConverter dmnXMLConverter = new DmnXMLConverter();

    protected DmnJsonConverter dmnJsonConverter = new DmnJsonConverter();

    @Override
    public ResultListDataRepresentation<RuntimeDecisionTableRepresentation> getDecisionTables(Long dmnDeploymentId) {
        List<DmnDecisionTable> decisionTableList = null;

        // A given deployment id returns all its tables with no tenant filter; without one, users
        // holding both tenant-mgmt and tenant-mgmt-api see every table and anyone else sees only
        // their own tenant's tables.
        if (dmnDeploymentId != null) {
            decisionTableList = dmnRepositoryService.getDecisionTablesByDeploymentId(dmnDeploymentId);

        } else {
            User currentUser = SecurityUtils.getCurrentUserObject();
            if (SecurityUtils.currentUserHasCapability("tenant-mgmt") && SecurityUtils.currentUserHasCapability("tenant-mgmt-api")) {
                decisionTableList = dmnRepositoryService.getDecisionTables();
            } else {
                decisionTableList = dmnRepositoryService.getDecisionTablesByTenantId(TenantHelper.getTenantIdForUser(currentUser));
            }
        }

        return new ResultListDataRepresentation(convertDecisionTableList(decisionTableList));
    }

    @Override
    public RuntimeDecisionTableRepresentation getDecisionTable(Long decisionTableId) {
        DmnDecisionTable decisionTable = dmnRepositoryService.getDecisionTable(decisionTableId);
        return new RuntimeDecisionTableRepresentation(decisionTable);
    }

    @Override
    public DmnDecisionTable getDmnDecisionTableByKey(String decisionTableKey, String tenantIdForUser) {
      return dmnRepositoryService.findLatestDecisionTableByKeyAndTenantId(decisionTableKey, tenantIdForUser);
    }

    @Override
    public JsonNode getEditorJsonModelForDecisionTable(Long decisionTableId) {
        DmnDecisionTable decisionTable = dmnRepositoryService.getDecisionTable(decisionTableId);

        JsonNode editorJson = null;
        try {
            XMLInputFactory xif = XmlUtil.createSafeXmlInputFactory();
            XMLStreamReader xtr = xif.createXMLStreamReader(dmnRepositoryService.getResourceAsStream(decisionTable.getDeploymentId(), decisionTable.getResourceName()));
            DmnDefinition dmnDefinition = dmnXMLConverter.convertToDmnModel(xtr);
            ObjectNode editorJsonNode = dmnJsonConverter.convertToJson(dmnDefinition);
            // Round-trips the converter's node through its text and readTree so the result is a
            // tree built by the injected mapper; any failure is logged and null is returned.
            editorJson = objectMapper.readTree(editorJsonNode.toString());
        } catch (XMLStreamException e) {
            logger.error("could not parse dmn xml", e);
        } catch (JsonProcessingException e) {
            logger.error("could not parse dmn to json", e);
        } catch (IOException e) {
            logger.error("could not parse dmn to json", e);
        }

        return editorJson;
    }

    protected List<RuntimeDecisionTableRepresentation> convertDecisionTableList(List<DmnDecisionTable> decisionTables) {
        List<RuntimeDecisionTableRepresentation> result = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(decisionTables)) {
            for (DmnDecisionTable decisionTable : decisionTables) {

                result.add(new RuntimeDecisionTableRepresentation(decisionTable));
            }
        }

        return result;
    }

    @Override
    public DmnDecisionTable getDmnDecisionTable(Long decisionTableId) {
        return dmnRepositoryService.getDecisionTable(decisionTableId);
    }

    /**
     * Unlike the editor JSON lookup, an XML failure here is logged and then rethrown as
     * DmnXMLException, so callers never receive null for a bad resource.
     */
    @Override
    public DmnDefinition getDmnDefinitionForDecisionTable(Long decisionTableDeploymentId, String resourceName) {
        try {
            XMLInputFactory xif = XmlUtil.createSafeXmlInputFactory();
            XMLStreamReader xtr = xif.createXMLStreamReader(dmnRepositoryService.getResourceAsStream(decisionTableDeploymentId, resourceName));
            return dmnXMLConverter.convertToDmnModel(xtr);
        } catch (XMLStreamException e) {
            logger.error("could not parse dmn xml", e);
            throw new DmnXMLException("could not parse dmn xml", e);
        }
    }

    @Override
    public ResultListDataRepresentation<RuntimeDecisionTableRepresentation> findDmnDecisionTable(String nameLike, String keyLike, String tenantIdLike, Long deploymentId,
                                                             String sortBy, String order, Integer start, Integer size) {

        // Two queries: one page with sorting and paging, and a total count using only the filters.
        // For example start 20 with size 10 over 45 matches gives 10 rows, total 45 and start 20;
        // a null start is reported as 0.
        List<DmnDecisionTable> decisionTables = dmnRepositoryService.findDecisionTables(nameLike, keyLike, tenantIdLike, deploymentId, sortBy, order, start, size);
        Long count = dmnRepositoryService.countDecisionTables(nameLike, keyLike, tenantIdLike, deploymentId);

        return new ResultListDataRepresentation(decisionTables.size(), count.intValue(),
                start != null ? start.intValue() : 0,
                convertDecisionTableList(decisionTables));
    }

    @Override
    public ResultListDataRepresentation<RuntimeDecisionTableRepresentation> getProcessDefinitionDecisionTables(String processDefinitionId) {

        ProcessDefinition processDefinition = repositoryService.getProcessDefinition(processDefinitionId);
        // The tenant check is skipped for users holding either management capability, while
        // getDecisionTables needs both for its unfiltered listing. A null or blank tenant id on
        // the process definition passes null to the permission check.
        if (!SecurityUtils.currentUserHasCapability("tenant-mgmt") && !SecurityUtils.currentUserHasCapability("tenant-mgmt-api")) {
            String stringTenantId = processDefinition.getTenantId();
            Long tenantId = null;
            if (stringTenantId != null && !stringTenantId.trim().isEmpty()) {
                tenantId = TenantHelper.getTenantId(stringTenantId).getId();
            }

            if (!SecurityUtils.currentUserCanManageTenant(tenantId)) {
                throw new NotPermittedException();
            }
        }

        // The BPMN model is loaded only after the permission check has passed.
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId);
        return new ResultListDataRepresentation(convertDecisionTableList(extractProcessDecisionTables(bpmnModel, processDefinition)));
    }

    /**
     * Walks every service task of the main process, including those inside subprocesses, and
     * collects the table named by each decision task's decisionTableReferenceKey field. The key
     * set removes duplicates, so two tasks naming the same key add one table, and tables appear in
     * the order their keys are first met.
     */
    protected List<DmnDecisionTable> extractProcessDecisionTables(BpmnModel bpmnModel, ProcessDefinition processDefinition) {
        Set<String> decisionTableKeys = new HashSet<>();
        List<DmnDecisionTable> decisionTables = new ArrayList<>();

        List<ServiceTask> serviceTasks = bpmnModel.getMainProcess().findFlowElementsOfType(ServiceTask.class, true);
        for (ServiceTask serviceTask : serviceTasks) {
            if (DecisionTaskJsonConverter.isExecuteDecisionServiceTask(serviceTask) &&
                    CollectionUtils.isNotEmpty(serviceTask.getFieldExtensions())) {

                for (FieldExtension fieldExtension : serviceTask.getFieldExtensions()) {
                    if ("decisionTableReferenceKey".equals(fieldExtension.getFieldName())) {
                        String decisionTableReferenceKey = fieldExtension.getStringValue();
                        if (!decisionTableKeys.contains(decisionTableReferenceKey)) {
                            decisionTableKeys.add(decisionTableReferenceKey);
                            addDecisionTableToList(decisionTables, decisionTableReferenceKey, processDefinition);
                        }
                        // Only the first decisionTableReferenceKey field of a task is used,
                        // whether or not its key was already collected.
                        break;
                    }
                }

            }
        }
        return decisionTables;
    }

    /**
     * Resolves a key inside the DMN deployment of the app deployment that holds the process
     * definition, limited to the process definition's tenant. A key with no matching table is
     * logged and left out, so the list can be shorter than the number of distinct keys.
     */
    protected void addDecisionTableToList(List<DmnDecisionTable> dmnDecisionTables, String decisionTableKey, ProcessDefinition processDefinition) {
        RuntimeAppDeployment appDeployment = runtimeAppDefinitionService.getRuntimeAppDeploymentByDeploymentId(processDefinition.getDeploymentId());
        DmnDecisionTable dmnDecisionTable = dmnRepositoryService.findDecisionTableByDeploymentAndKeyAndTenantId(
                appDeployment.getDmnDeploymentId(), decisionTableKey, processDefinition.getTenantId());
        if (dmnDecisionTable != null) {
            dmnDecisionTables.add(dmnDecisionTable);
        } else {
            logger.error("Decision table of with reference id " + decisionTableKey + " in process definition '" + processDefinition.getId() + "' was not found.");
        }
    }
}
