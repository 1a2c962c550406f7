/*
 * Resolves the variable scope of a step-based process model. resolveProcess handles the start
 * form, and resolveActivity dispatches on each step's type text to register form, document,
 * response, decision table, subprocess, metadata or custom stencil variables under the step's id.
 * Step types that are not recognised add nothing. An exception while loading a referenced form,
 * decision table or subprocess is logged together with the model id, and resolution carries on
 * with the next step. The activity reference map is built from the step model rather than from
 * BPMN.
 */
package com.welvaren.service.editor.scope.resolve;

import com.welvaren.editor.json.converter.util.ActivityReferenceMap;
import com.welvaren.editor.json.converter.util.JsonConverterUtil;
import com.welvaren.model.editor.scope.VariableScopeRepresentation;
import com.welvaren.model.editor.stencil.BaseStencilItemDefinition;
import com.welvaren.model.editor.stencil.CustomStencilItemDefinition;
import com.welvaren.model.editor.stencil.CustomVariableDefinition;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KickstartProcessResolver extends AbstractProcessScopeResolver {
    protected static final Logger logger = LoggerFactory.getLogger(AbstractProcessScopeResolver.class);

    /**
     * Pseudo activity id under which start-form variables are stored, because the start form
     * belongs to the process rather than to any step.
     */
    public static final String CACHE_KEY_START_FORM = "__startform";
    /**
     * Property of a human step that holds its form reference.
     */
    public static final String FORM_DEFINITION = "formDefinition";

    public KickstartProcessResolver(ProcessScopeDataProvider processScopeDataProvider) {
        super(processScopeDataProvider);
    }

    @Override
    protected void resolveProcess(ProcessScope process, JsonNode processJsonNode, String lastActivityId) {
        // Only a model with a startForm property contributes start-form variables.
        if (processJsonNode != null && processJsonNode.has("startForm")) {
            startFormResolver(process, processJsonNode);
        }
    }

    @Override
    protected void resolveActivity(ProcessScope processScope,
                                   JsonNode activityJsonNode,
                                   String activityId,
                                   ResolverContext resolverContext) {
        // A step without a type field is skipped; the type string selects exactly one branch
        // below.
        if (activityJsonNode != null && activityJsonNode.has("type")) {
            String typeId = activityJsonNode.get("type").asText();
            if("human-step".equals(typeId)) {
                humanStepResolver(processScope, activityJsonNode, activityId);
            } else if("generate-doc-step".equals(typeId)) {
                if(activityJsonNode.has("variable")) {
                    JsonNode variableNode = activityJsonNode.get("variable");
                    if(variableNode != null) {
                        // A document-generation step exposes one variable of type document, named
                        // by the text of its variable property; for example, variable "invoice"
                        // gives invoice:document.
                        processScope.addExecutionVariable(activityId, new VariableScopeRepresentation(variableNode.asText(), "document"));
                    }
                }
            } else if ("rest-call-step".equals(typeId)) {
                // Both the REST call step and the call action step map response fields to process
                // variables through processVariableName and processVariableType.
                processScope.addResponseVariables(activityId, retrieveResponseVariables(activityJsonNode, "responseMappings"));
            } else if ("call-alfresco-action-step".equals(typeId)) {
                processScope.addResponseVariables(activityId, retrieveResponseVariables(activityJsonNode, "responseMappings"));
            } else if("decision-step".equals(typeId)) {
                if(activityJsonNode.has("decisionTableDefinition")) {

                    JsonNode decisionTableReferenceNode = activityJsonNode.get("decisionTableDefinition");
                    // A missing or JSON-null id means no table has been chosen, so nothing is
                    // resolved.
                    if(decisionTableReferenceNode!= null && decisionTableReferenceNode.has("id") &&
                            !decisionTableReferenceNode.get("id").isNull()) {

                        Long decisionTableId = decisionTableReferenceNode.get("id").asLong();
                        try {
                            resolveDecisionTable(processScope, activityId, decisionTableId);
                        } catch (Exception e) {
                            logger.error("Error retrieving decision table "+ decisionTableId + " referenced from process with model id '" +processScope.getModelId()+"'", e);
                        }
                        // This runs even when resolveDecisionTable threw, because the catch above
                        // only logs, so the mapping override is applied to whatever variables are
                        // present.
                        processScope.overrideProcessScopeExecutionVariableWithTheMappedExecutionVariable(activityJsonNode, activityId);
                    }
                }
            } else if("subprocess-step".equals(typeId)) {
                if(activityJsonNode.has("subProcessDefinition")) {

                    JsonNode subProcessReferenceNode = activityJsonNode.get("subProcessDefinition");
                    if(subProcessReferenceNode!= null && subProcessReferenceNode.has("id") &&
                            !subProcessReferenceNode.get("id").isNull()) {

                        Long subProcessId = subProcessReferenceNode.get("id").asLong();
                        try {
                            // resolverContext is passed on to the subprocess resolution; unlike
                            // the decision step, no mapping override follows.
                            resolveSubProcess(processScope, activityId, subProcessId, resolverContext);
                        } catch (Exception e) {
                            logger.error("Error retrieving sub process "+ subProcessId + " referenced from process with model id '" +processScope.getModelId()+"'", e);
                        }
                    }
                }
            } else if("get-alfresco-metadata-action-step".equals(typeId)) {
                // Both metadata action steps register their static metadata columns as execution
                // variables in the same way.
                createStaticVariableMetadata(processScope, activityJsonNode, activityId);
            } else if("put-alfresco-metadata-action-step".equals(typeId)) {
                createStaticVariableMetadata(processScope, activityJsonNode, activityId);
            } else if ("custom-step".equals(typeId) &&
                    processScope.getStencilSetInfo() != null &&
                    CollectionUtils.isNotEmpty(processScope.getStencilSetInfo().getStencilItems())) {

                // customStepId names the stencil item whose declared variables apply to this step.
                String stepStencilId = activityJsonNode.get("customStepId").asText();
                // Takes the first item whose id matches and that has a custom definition, then
                // keeps only variables that have both a name and a type; for example (x, string)
                // and (y, empty type) give the single variable x:string.
                for (BaseStencilItemDefinition stencilItem : processScope.getStencilSetInfo().getStencilItems()) {
                    if(stencilItem.getCustomStencilItem() == null || !stencilItem.getId().equals(stepStencilId)) {
                        continue;
                    }
                    CustomStencilItemDefinition customStencilItem = stencilItem.getCustomStencilItem();
                    if (CollectionUtils.isNotEmpty(customStencilItem.getVariables())) {
                        VariableScopeRepresentation variableScope = null;
                        List<VariableScopeRepresentation> variableScopeList = new ArrayList<>();
                        for (CustomVariableDefinition variableDef : customStencilItem.getVariables()) {
                            if (!StringUtils.isEmpty(variableDef.getName()) &&
                                    !StringUtils.isEmpty(variableDef.getType())) {
                                variableScope = new VariableScopeRepresentation();
                                variableScope.setProcessVariableName(variableDef.getName());
                                variableScope.setProcessVariableType(variableDef.getType());
                                variableScopeList.add(variableScope);
                            }
                        }
                        if (CollectionUtils.isNotEmpty(variableScopeList)) {
                            processScope.addCustomStencilVariables(activityId, variableScopeList);
                        }
                    }
                    // The search stops at the first match, whether or not it produced any
                    // variables.
                    break;
                }
            }
        }
    }

    /**
     * Resolves the form referenced by formDefinition.id and then applies the step's variable
     * mappings. Because both calls share one try, a failing resolveForm also skips the override.
     */
    protected void humanStepResolver(ProcessScope processScope, JsonNode activityJsonNode, String activityId) {
        if(hasFormDefinition(activityJsonNode)) {
            JsonNode formReferenceNode = activityJsonNode.get(FORM_DEFINITION);
            if(formReferenceNode!= null && formReferenceNode.has("id") &&
                    !formReferenceNode.get("id").isNull()) {
                Long formId = formReferenceNode.get("id").asLong();
                try {
                    resolveForm(processScope, activityId, formId);
                    processScope.overrideProcessScopeFormVariableWithTheMappedFormVariable(activityJsonNode, activityId);
                } catch (Exception e) {
                    logger.error("Error retrieving form "+ formId + " referenced from process with model id '" +processScope.getModelId()+"'", e);
                }
            }
        }
    }

    /**
     * Works like humanStepResolver, but stores the form variables under CACHE_KEY_START_FORM and
     * reads the mappings from the process node itself.
     */
    protected void startFormResolver(ProcessScope processScope, JsonNode processJsonNode) {
        JsonNode startFormReferenceNode = processJsonNode.get("startForm");
        if(startFormReferenceNode != null && startFormReferenceNode.has("id") &&
                !startFormReferenceNode.get("id").isNull()) {
            Long formId = startFormReferenceNode.get("id").asLong();
            try {
                resolveForm(processScope, CACHE_KEY_START_FORM, formId);
                processScope.overrideProcessScopeFormVariableWithTheMappedFormVariable(processJsonNode, CACHE_KEY_START_FORM);
            } catch (Exception e) {
                logger.error("Error retrieving form "+ formId + " referenced as start form in process with model id '" +processScope.getModelId()+"'", e);
            }
        }
    }

    /**
     * Kept as a separate method so that subclasses can change how a form reference is detected.
     */
    protected boolean hasFormDefinition(JsonNode activityJsonNode) {
        return activityJsonNode.has(FORM_DEFINITION);
    }

    /**
     * Only columns whose propertyValueType is static become execution variables, each named by
     * processVariable.name and typed by propertyType. For example, {propertyValueType: static,
     * propertyType: text, processVariable: {name: title}} gives title:text, and columns of any
     * other value type are skipped.
     */
    protected void createStaticVariableMetadata(ProcessScope processScope, JsonNode activityJsonNode, String activityId) {
        if(activityJsonNode.has("metaDataColumnDefinitions")) {
            JsonNode metaDataColumnDefinitionsNode=activityJsonNode.get("metaDataColumnDefinitions");
            for(JsonNode currentMetadataNode : metaDataColumnDefinitionsNode) {
                String propertyValueType=getJsonStringValue("propertyValueType", currentMetadataNode);
                String propertyType=getJsonStringValue("propertyType", currentMetadataNode);
                if(propertyValueType!= null && propertyValueType.equals("static")) {
                    VariableScopeRepresentation variableScopeItem = null;
                    JsonNode processVariableNode=currentMetadataNode.get("processVariable");
                    variableScopeItem=new VariableScopeRepresentation(processVariableNode.get("name").asText(), propertyType);
                    processScope.addExecutionVariable(activityId, variableScopeItem);
                }
            }
        }
    }

    @Override
    protected ActivityReferenceMap getActivityReferenceMap(JsonNode editorJsonNode) {
        return JsonConverterUtil.getStepModelActivityReferenceMap(editorJsonNode);
    }

    protected List<VariableScopeRepresentation> retrieveExecutionVariables(JsonNode propertyOwnerNode, String property) {
        // The false flag passed here distinguishes this call from the four-argument form used by
        // the BPMN resolver.
        return retrieveVariables(propertyOwnerNode, property, "variableName", "variableType", false);
    }

    protected List<VariableScopeRepresentation> retrieveResponseVariables(JsonNode propertyOwnerNode, String property) {
        // Response mappings name their target with processVariableName and processVariableType
        // instead of variableName and variableType.
        return retrieveVariables(propertyOwnerNode, property, "processVariableName", "processVariableType", false);
    }

}
