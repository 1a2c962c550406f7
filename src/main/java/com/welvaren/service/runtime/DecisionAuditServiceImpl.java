/*
 * Records decision executions as audit rows and later rebuilds them for display.
 * saveDecisionAuditTrail copies the process context and the audit container's decision fields onto
 * a new DecisionAudit, serializes the whole container to JSON and saves it. getDecisionAuditTrail
 * loads one row, finds its decision table by deployment and key, converts the deployed DMN XML
 * into editor JSON, and re-reads the stored JSON to render the input variables by type.
 * getDecisionAuditTrails lists rows by key and deployment without the model or rendered values.
 * JSON and XML parse failures are logged and leave null or empty values instead of throwing.
 */
package com.welvaren.service.runtime;

import com.welvaren.dmn.engine.DmnEngineConfiguration;
import com.welvaren.dmn.engine.domain.entity.DmnDecisionTable;
import com.welvaren.dmn.engine.domain.entity.DmnDeploymentResource;
import com.welvaren.dmn.engine.domain.repository.DmnDecisionTableRepository;
import com.welvaren.dmn.engine.domain.repository.DmnDeploymentResourceRepository;
import com.welvaren.dmn.engine.impl.audit.DecisionExecutionAuditContainer;
import com.welvaren.dmn.model.DmnDefinition;
import com.welvaren.dmn.xml.converter.DmnXMLConverter;
import com.welvaren.domain.runtime.DecisionAudit;
import com.welvaren.editor.dmn.converter.DmnJsonConverter;
import com.welvaren.model.common.ResultListDataRepresentation;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.scope.VariableScopeRepresentation;
import com.welvaren.model.runtime.DecisionAuditRepresentation;
import com.welvaren.repository.runtime.DecisionAuditRepository;
import com.welvaren.runtime.activiti.bean.VariableRenderer;
import com.welvaren.service.exception.NotFoundException;
import com.welvaren.service.runtime.scope.RuntimeProcessScopeState;
import com.welvaren.util.TenantHelper;
import com.welvaren.util.XmlUtil;
import com.welvaren.variable.FormVariableValueWrapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.activiti.engine.runtime.Clock;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Public methods run in transactions of the manager named activitiTransactionManager, so the audit
 * save and the reads of audit rows and DMN repository data happen in that manager's transaction.
 */
@Service
@Transactional("activitiTransactionManager")
public class DecisionAuditServiceImpl implements DecisionAuditService {

    private static final Logger logger = LoggerFactory.getLogger(DecisionAuditServiceImpl.class);

    @Autowired
    protected DecisionAuditRepository decisionAuditRepository;

    @Autowired
    protected DmnEngineConfiguration engineConfiguration;

    @Autowired
    protected RuntimeProcessScopeService runtimeProcessScopeService;

    /**
     * The three renderers are chosen by bean qualifier and used only in renderProcessVariables,
     * picked by the variable's resolved type.
     */
    @Autowired
    @Qualifier("peopleVariableRenderer")
    protected VariableRenderer peopleVariableRenderer;

    @Autowired
    @Qualifier("amountVariableRenderer")
    protected VariableRenderer amountVariableRenderer;

    @Autowired
    @Qualifier("groupVariableRenderer")
    protected VariableRenderer groupVariableRenderer;

    @Autowired
    protected ObjectMapper objectMapper;

    /**
     * The created timestamp comes from this injected clock, not from the system time, so it
     * follows whatever time the clock reports.
     */
    @Autowired
    protected Clock clock;

    @Override
    public void saveDecisionAuditTrail(String activityId, String activityName, String executionId, String processInstanceId, String processDefinitionId,
                                        DecisionExecutionAuditContainer auditContainer) {

        Date timestamp = clock.getCurrentTime();

        DecisionAudit decisionAudit = new DecisionAudit();

        decisionAudit.setActivityId(activityId);
        decisionAudit.setActivityName(activityName);
        decisionAudit.setExecutionId(executionId);
        decisionAudit.setProcessInstanceId(processInstanceId);
        decisionAudit.setProcessDefinitionId(processDefinitionId);

        decisionAudit.setDecisionKey(auditContainer.getDecisionKey());
        decisionAudit.setDecisionName(auditContainer.getDecisionName());
        decisionAudit.setDmnDeploymentId(auditContainer.getDmnDeploymentId());
        decisionAudit.setDecisionExecutionFailed(auditContainer.isFailed());
        decisionAudit.setCreated(timestamp);

        // If serialization fails the error is only logged and the row is still saved, with a null
        // audit trail JSON.
        String auditTrailJson = null;
        try {
            auditTrailJson = objectMapper.writeValueAsString(auditContainer);
        } catch (JsonProcessingException e) {
            logger.error("could not parse rule executions to json");
        }
        decisionAudit.setAuditTrailJson(auditTrailJson);

        decisionAuditRepository.save(decisionAudit);
    }

    @Override
    public DecisionAuditRepresentation getDecisionAuditTrail(Long id) {
        // An unknown id raises NotFoundException.
        DecisionAudit decisionAudit = decisionAuditRepository.findById(id).orElse(null);
        if (decisionAudit == null) {
            throw new NotFoundException("No decision audit found with id " + id);
        }

        DmnDecisionTableRepository decisionTableRepository = this.engineConfiguration.getDmnRepositoryManager().getDecisionTableRepository();
        // The audit row keeps only the DMN deployment id and decision key, so the table is found
        // through those; its own deployment id and resource name then locate the stored DMN XML.
        DmnDecisionTable decisionTable = decisionTableRepository.findDecisionTableByDeploymentAndKey(decisionAudit.getDmnDeploymentId(), decisionAudit.getDecisionKey());

        DmnDeploymentResourceRepository deploymentResourceRepository = this.engineConfiguration.getDmnRepositoryManager().getDeploymentResourceRepository();
        DmnDeploymentResource deploymentResource = deploymentResourceRepository.findResourcesByDeploymentIdAndResourceName(decisionTable.getDeploymentId(), decisionTable.getResourceName());
        // Null when the deployed XML or its JSON conversion fails; the representation is still
        // returned.
        String editorJson = getDecisionTableEditorJson(deploymentResource);

        DecisionAuditRepresentation auditRepresentation = new DecisionAuditRepresentation(decisionAudit);
        auditRepresentation.setDecisionModelJson(editorJson);
        // The raw audit JSON is passed through unchanged next to the rendered values, so the
        // client gets both the stored and the display form of the inputs.
        auditRepresentation.setAuditTrailJson(decisionAudit.getAuditTrailJson());

        Map<String, Object> renderedVariables = renderProcessVariables(decisionAudit);
        auditRepresentation.setRenderedVariables(renderedVariables);

        return auditRepresentation;
    }

    @Override
    public ResultListDataRepresentation<DecisionAuditRepresentation> getDecisionAuditTrails(String decisionKey, Long dmnDeploymentId) {
        // These list rows carry only what the DecisionAuditRepresentation constructor copies from
        // the entity, with no model JSON and no rendered variables.
        List<DecisionAudit> decisionAuditList = decisionAuditRepository.findByDecisionKeyAndDmnDeploymentId(decisionKey, dmnDeploymentId);
        return new ResultListDataRepresentation(convertDecisionAuditList(decisionAuditList));
    }

    /**
     * Turns the stored input variables into display values. The process scope is looked up for the
     * audit's process definition and activity in the current user's tenant; each variable's type
     * is taken from that scope first and from the type stored in the audit trail second. Values
     * typed people, group or functional-group, or amount go through their renderer; all others are
     * kept as stored. If the stored JSON cannot be read, the error is logged and the map is
     * returned empty.
     */
    protected Map<String, Object> renderProcessVariables(DecisionAudit decisionAudit) {
        RuntimeProcessScopeState processScopeState = runtimeProcessScopeService.getProcessScopeState(
                decisionAudit.getProcessDefinitionId(), decisionAudit.getActivityId(), TenantHelper.getTenantIdForCurrentUser());

        Map<String, Object> renderedVariables = new HashMap<>();

        try {
            DecisionExecutionAuditContainer decisionExecutionAuditContainer = objectMapper.readValue(decisionAudit.getAuditTrailJson(),
                    DecisionExecutionAuditContainer.class);

            Map<String, Object> processVariables = decisionExecutionAuditContainer.getInputVariables();
            Map<String, String> defaultVariableTypes = decisionExecutionAuditContainer.getInputVariableTypes();
            Set<String> processVariableNames = processVariables.keySet();
            for (String variableName : processVariableNames) {

                // For example a variable named initiator resolves to people before the scope is
                // checked, so it is always rendered as a person.
                String variableType = detectVariableType(processScopeState, variableName);
                Object variableValue = processVariables.get(variableName);

                // no variable type found in the process scope, fall back to the type stored in the audit trail
                if (variableType == null) {
                    variableType = defaultVariableTypes.get(variableName);
                }

                Object renderedVariableValue = variableValue;

                if ("people".equals(variableType)) {
                    renderedVariableValue = peopleVariableRenderer.render(variableValue);
                } else if ("group".equals(variableType) || "functional-group".equals(variableType)) {
                    renderedVariableValue = groupVariableRenderer.render(variableValue);
                } else if ("amount".equals(variableType)) {
                    // The amount renderer gets the value paired with the first form field of that
                    // name, or null when there is no scope or no such field.
                    FormVariableValueWrapper amountVariableValue = createFormVariableValueWrapper(processScopeState, variableName, variableValue);
                    renderedVariableValue = amountVariableRenderer.render(amountVariableValue);
                }

                renderedVariables.put(variableName, renderedVariableValue);
            }
        } catch (IOException e) {
            logger.error("could not parse audit trail JSON", e);
        }

        return renderedVariables;
    }

    /**
     * Pairs a value with its form field definition so the amount renderer can format it. Only the
     * first matching field is used when several share the name; null is returned when the scope is
     * absent or has no field for the name.
     */
    protected FormVariableValueWrapper createFormVariableValueWrapper(RuntimeProcessScopeState processScopeState, String variableName, Object variableValue) {
        if (processScopeState != null) {
            List<FormFieldRepresentation> formFieldRepresentations = processScopeState.retrieveFormFields(variableName, true);
            if (formFieldRepresentations != null && formFieldRepresentations.size() > 0) {
                return new FormVariableValueWrapper(formFieldRepresentations.get(0), variableValue);
            }
        }
        return null;
    }

    /**
     * Resolves a type in a fixed order: the name initiator in any case, such as Initiator, gives
     * people; then a declared process variable's type; then the type of the first form field with
     * that name; otherwise null, which makes the caller fall back to the audit trail's stored
     * type.
     */
    protected String detectVariableType(RuntimeProcessScopeState processScopeState, String variableName) {

        // for 'initiator' keyword
        if ("initiator".equalsIgnoreCase(variableName)) {
            return "people";
        }

        if (processScopeState != null) {
            VariableScopeRepresentation variableScopeRepresentation = processScopeState.retrieveVariable(variableName);
            // A declared variable ends the search here, so form fields with the same name are not
            // consulted even when this returned type is null.
            if (variableScopeRepresentation != null) {
                return variableScopeRepresentation.getProcessVariableType();
            }

            List<FormFieldRepresentation> formFieldRepresentations = processScopeState.retrieveFormFields(variableName, true);
            if (formFieldRepresentations != null && formFieldRepresentations.size() > 0) {
                return formFieldRepresentations.get(0).getType();
            }

        }
        return null;
    }

    /**
     * Parses the deployed DMN bytes with the factory from XmlUtil, converts the DmnDefinition into
     * the editor's JSON model and serializes it. XML and JSON failures are logged and give null;
     * other exceptions propagate to the caller.
     */
    protected String getDecisionTableEditorJson(DmnDeploymentResource deploymentResource) {
        String editorJson = null;

        try {
            XMLInputFactory xif = XmlUtil.createSafeXmlInputFactory();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(deploymentResource.getResourceBytes());
            XMLStreamReader xtr = xif.createXMLStreamReader(inputStream);
            DmnDefinition dmnDefinition = new DmnXMLConverter().convertToDmnModel(xtr);
            ObjectNode editorJsonNode = new DmnJsonConverter().convertToJson(dmnDefinition);
            editorJson = objectMapper.writeValueAsString(editorJsonNode);
        } catch (XMLStreamException e) {
            logger.error("could not parse dmn xml", e);
        } catch (JsonProcessingException e) {
            logger.error("could not parse dmn to json", e);
        }

        return editorJson;
    }

    /**
     * A null or empty input gives an empty list, never null.
     */
    protected List<DecisionAuditRepresentation> convertDecisionAuditList(List<DecisionAudit> decisionAudits) {
        List<DecisionAuditRepresentation> result = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(decisionAudits)) {
            for (DecisionAudit decisionAudit : decisionAudits) {
                result.add(new DecisionAuditRepresentation(decisionAudit));
            }
        }

        return result;
    }
}
