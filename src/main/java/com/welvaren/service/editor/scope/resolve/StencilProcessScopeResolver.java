/*
 * Dispatches each activity node of a process model's JSON to a handler chosen by its stencil id,
 * and that handler records the variables the activity contributes to a ProcessScope. A caller
 * looks up a constant with getScopeResolver and then calls execute on it. Each constant reads one
 * or more properties of the activity node. It then either adds variables to the scope directly or
 * passes a referenced form, decision table or sub process to the AbstractProcessScopeResolver,
 * which performs the lookup. The shared helpers resolve a reference by id, log and swallow
 * resolution failures, and then apply the mapped-variable override on the scope.
 */
package com.welvaren.service.editor.scope.resolve;

import com.welvaren.editor.json.converter.BpmnJsonConverterUtil;
import com.welvaren.model.editor.scope.VariableScopeRepresentation;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each constant is keyed by the exact stencil id string given to its constructor, so a stencil id
 * that differs in case or spelling gets no handler.
 */
public enum  StencilProcessScopeResolver {
    /**
     * Start and user task stencils share handleFormNode, so both take variables from a referenced
     * form and from the fieldstovariables property.
     */
    STENCIL_EVENT_START_NONE("StartNoneEvent") {
        @Override
        public void execute(ProcessScope processScope, JsonNode activityJsonNode, String activityId, String stencilId, ResolverContext resolverContex, AbstractProcessScopeResolver abstractProcessScopeResolver) {
            handleFormNode(processScope, activityJsonNode, activityId, abstractProcessScopeResolver);
        }
    },
    STENCIL_TASK_USER("UserTask"){
        @Override
        public void execute(ProcessScope processScope, JsonNode activityJsonNode, String activityId, String stencilId, ResolverContext resolverContex, AbstractProcessScopeResolver abstractProcessScopeResolver) {
            handleFormNode(processScope, activityJsonNode, activityId, abstractProcessScopeResolver);
        }
    },
    /**
     * Response variables are read with the processVariableName and processVariableType field keys,
     * unlike the execution-variable lists used by the other task constants.
     */
    STENCIL_TASK_REST_CALL("RestCallTask"){
        @Override
        public void execute(ProcessScope processScope, JsonNode activityJsonNode, String activityId, String stencilId, ResolverContext resolverContex, AbstractProcessScopeResolver abstractProcessScopeResolver) {
            processScope.addResponseVariables(activityId, retrieveResponseVariables(activityJsonNode, "restcalltask_response_mapping", abstractProcessScopeResolver));
        }
    },

    /**
     * Adds the list from executionvariables first, then the single variable described by
     * executionvariable_string, both under the same activity id.
     */
    STENCIL_TASK_SERVICE("ServiceTask"){
        @Override
        public void execute(ProcessScope processScope, JsonNode activityJsonNode, String activityId, String stencilId, ResolverContext resolverContex, AbstractProcessScopeResolver abstractProcessScopeResolver) {
            processScope.addExecutionVariables(activityId, retrieveExecutionVariables(activityJsonNode, "executionvariables", abstractProcessScopeResolver));
            processScope.addExecutionVariable(activityId, abstractProcessScopeResolver.getExecutionVariableScopeRepresentation(activityJsonNode, "executionvariable_string"));
        }
    },
    STENCIL_TASK_RECEIVE("ReceiveTask") {
        @Override
        public void execute(ProcessScope processScope, JsonNode activityJsonNode, String activityId, String stencilId, ResolverContext resolverContex, AbstractProcessScopeResolver abstractProcessScopeResolver) {
            processScope.addExecutionVariables(activityId, retrieveExecutionVariables(activityJsonNode, "executionvariables", abstractProcessScopeResolver));
        }
    },
    STENCIL_TASK_SCRIPT("ScriptTask") {
        @Override
        public void execute(ProcessScope processScope, JsonNode activityJsonNode, String activityId, String stencilId, ResolverContext resolverContex, AbstractProcessScopeResolver abstractProcessScopeResolver) {
            processScope.addExecutionVariables(activityId, retrieveExecutionVariables(activityJsonNode, "executionvariables", abstractProcessScopeResolver));
        }
    },
    /**
     * Contributes exactly one execution variable, built from the executionvariable_document
     * property.
     */
    STENCIL_TASK_GENERATEDOCUMENT_TASK("GenerateDocumentTask") {
        @Override
        public void execute(ProcessScope processScope, JsonNode activityJsonNode, String activityId, String stencilId, ResolverContext resolverContex, AbstractProcessScopeResolver abstractProcessScopeResolver) {
            processScope.addExecutionVariable(activityId, abstractProcessScopeResolver.getExecutionVariableScopeRepresentation(activityJsonNode, "executionvariable_document"));
        }
    },
    /**
     * The variable comes from the entityattributemapping property, which
     * retrieveStoreEntityVariableMapping reads from the activity node.
     */
    STENCIL_TASK_STORE_ENTITY("StoreEntityTask"){
        @Override
        public void execute(ProcessScope processScope, JsonNode activityJsonNode, String activityId, String stencilId, ResolverContext resolverContex, AbstractProcessScopeResolver abstractProcessScopeResolver) {
         processScope.addExecutionVariable(activityId,abstractProcessScopeResolver.retrieveStoreEntityVariableMapping("entityattributemapping", activityJsonNode));
        }
    },
    /**
     * The two metadata constants differ only in the property they read; the property node is
     * handed on as found, together with the resolver itself as the last argument.
     */
    STENCIL_TASK_PUT_METADATA_TO_ALFRESCO("PutMetadataToAlfrescoCloudTask"){
        @Override
        public void execute(ProcessScope processScope, JsonNode activityJsonNode, String activityId, String stencilId, ResolverContext resolverContex, AbstractProcessScopeResolver abstractProcessScopeResolver) {
            JsonNode rootMetadataNode = BpmnJsonConverterUtil.getProperty("alfresco_put_metadata", activityJsonNode);
            abstractProcessScopeResolver.createStaticVariableMetadata(rootMetadataNode, processScope, activityId, abstractProcessScopeResolver);
        }
    },
    STENCIL_TASK_GET_METADATA_FROM_ALFRESCO("GetMetadataFromAlfrescoCloudTask"){
        @Override
        public void execute(ProcessScope processScope, JsonNode activityJsonNode, String activityId, String stencilId, ResolverContext resolverContex, AbstractProcessScopeResolver abstractProcessScopeResolver) {
            JsonNode rootMetadataNode = BpmnJsonConverterUtil.getProperty("alfresco_get_metadata", activityJsonNode);
            abstractProcessScopeResolver.createStaticVariableMetadata(rootMetadataNode, processScope, activityId, abstractProcessScopeResolver);
        }
    },
    STENCIL_TASK_DECISION("DecisionTask"){
        @Override
        public void execute(ProcessScope processScope, JsonNode activityJsonNode, String activityId, String stencilId, ResolverContext resolverContext, AbstractProcessScopeResolver abstractProcessScopeResolver) {
            handleDecisionTableNode(processScope, activityJsonNode, activityId,abstractProcessScopeResolver);
        }
    },
    /**
     * The only constant that uses its ResolverContext, which it passes through to
     * resolveSubProcess.
     */
    STENCIL_COLLAPSED_SUBPROCESS("SubProcessCollapsed"){
        @Override
        public void execute(ProcessScope processScope, JsonNode activityJsonNode, String activityId, String stencilId, ResolverContext resolverContext, AbstractProcessScopeResolver abstractProcessScopeResolver) {
            handleSubProcessNode(processScope, activityJsonNode, activityId, resolverContext, abstractProcessScopeResolver);
        }
    }
    ;

    protected final static Logger logger = LoggerFactory.getLogger(StencilProcessScopeResolver.class);

    /**
     * Lookup table from stencil id to constant, filled once during class initialization and only
     * read after that.
     */
    protected final static Map<String, StencilProcessScopeResolver> STENCIL_PROCESS_SCOPE_RESOLVER;

    static {
        // The table is filled in a static block because enum constructors may not access the
        // enum's own static fields, and this block runs only after all constants exist. A repeated
        // stencil name would replace the earlier entry, but every name above is distinct.
        STENCIL_PROCESS_SCOPE_RESOLVER = new HashMap<>();
        for (StencilProcessScopeResolver handler : EnumSet.allOf(StencilProcessScopeResolver.class)) {
            STENCIL_PROCESS_SCOPE_RESOLVER.put(handler.getStencilName(), handler);
        }
    }

    String stencilName;

    StencilProcessScopeResolver(String stencilName) {
        this.stencilName = stencilName;
    }

    public String getStencilName() {
        return stencilName;
    }

    /**
     * Returns null for any stencil id without a constant, including a null id, so callers have to
     * handle a missing handler.
     */
    public static StencilProcessScopeResolver getScopeResolver(String stencilId) {
        return STENCIL_PROCESS_SCOPE_RESOLVER.get(stencilId);
    }

    /**
     * Every constant overrides this method; it works only by mutating processScope and returns
     * nothing.
     */
    public abstract void execute(ProcessScope processScope, JsonNode activityJsonNode, String activityId, String stencilId, ResolverContext resolverContext, AbstractProcessScopeResolver abstractProcessScopeResolver);

    /**
     * Acts only when subprocessreference holds an id that is present and not JSON null; otherwise
     * the activity contributes nothing. The id is read with asLong, so a non-numeric text id
     * becomes 0.
     */
    protected void handleSubProcessNode(ProcessScope processScope, JsonNode activityJsonNode, String activityId, ResolverContext resolverContext, AbstractProcessScopeResolver abstractProcessScopeResolver) {
        JsonNode subProcessReferenceNode = BpmnJsonConverterUtil.getProperty("subprocessreference", activityJsonNode);
        if (subProcessReferenceNode != null && subProcessReferenceNode.has("id") && !subProcessReferenceNode.get("id").isNull()) {
            Long subProcessId = subProcessReferenceNode.get("id").asLong();
            // Any exception from resolution is logged with the sub process id and the parent model
            // id and is then dropped, so execute still returns normally.
            try {
                abstractProcessScopeResolver.resolveSubProcess(processScope, activityId, subProcessId, resolverContext);
            } catch (Exception e) {
                logger.error("Error retrieving sub process " + subProcessId + " referenced from process with model id '"
                        + processScope.getModelId() + "'", e);
            }
            // Runs after the resolve attempt whether or not it succeeded, so the mapping on the
            // reference node is applied even when the sub process could not be loaded.
            processScope.overrideProcessScopeExecutionVariableWithTheMappedExecutionVariable(subProcessReferenceNode, activityId);
        }
    }

    /**
     * Follows the same pattern as the sub process handler, but keyed on
     * decisiontaskdecisiontablereference and without a ResolverContext.
     */
    protected void handleDecisionTableNode(ProcessScope processScope, JsonNode activityJsonNode, String activityId,
                                        AbstractProcessScopeResolver abstractProcessScopeResolver) {
        JsonNode decisionTableReferenceNode = BpmnJsonConverterUtil.getProperty("decisiontaskdecisiontablereference", activityJsonNode);
        if (decisionTableReferenceNode != null && decisionTableReferenceNode.has("id") && !decisionTableReferenceNode.get("id").isNull()) {
            Long decisionTableId = decisionTableReferenceNode.get("id").asLong();
            try {
                abstractProcessScopeResolver.resolveDecisionTable(processScope, activityId, decisionTableId);
            } catch (Exception e) {
                logger.error("Error retrieving sub decision table " + decisionTableId + " referenced from process with model id '"
                        + processScope.getModelId() + "'", e);
            }
            processScope.overrideProcessScopeExecutionVariableWithTheMappedExecutionVariable(decisionTableReferenceNode, activityId);
        }
    }

    /**
     * Unlike the other two handlers, this one always ends by reading fieldstovariables, so an
     * activity without a form reference can still add variables.
     */
    protected void handleFormNode(ProcessScope processScope, JsonNode activityJsonNode, String activityId, AbstractProcessScopeResolver abstractProcessScopeResolver) {
        JsonNode formReferenceNode = BpmnJsonConverterUtil.getProperty("formreference", activityJsonNode);
        if (hasFormReferenceNode(formReferenceNode)) {
            Long formId = formReferenceNode.get("id").asLong();
            try {
                abstractProcessScopeResolver.resolveForm(processScope, activityId, formId);

            } catch (Exception e) {
                logger.error("Error retrieving form " + formId + " referenced from process with model id '"
                        + processScope.getModelId() + "'", e);
            }
            processScope.overrideProcessScopeFormVariableWithTheMappedFormVariable(formReferenceNode, activityId);
        }
        processScope.addFieldsToProcessScopeVariableMap(activityJsonNode, activityId, "fieldstovariables");
    }

    /**
     * True only for a non-null node whose id field exists and is not JSON null; an id of 0 still
     * passes.
     */
    protected boolean hasFormReferenceNode(JsonNode formReferenceNode) {
        return formReferenceNode != null && formReferenceNode.has("id") && !formReferenceNode.get("id").isNull();
    }

    /**
     * Both retrieve helpers pass the same property to retrieveVariables and differ only in the
     * per-entry keys: variableName and variableType here, processVariableName and
     * processVariableType below.
     */
    protected List<VariableScopeRepresentation> retrieveExecutionVariables(JsonNode propertyOwnerNode, String property, AbstractProcessScopeResolver abstractProcessScopeResolver) {
        return abstractProcessScopeResolver.retrieveVariables(propertyOwnerNode, property, "variableName", "variableType");
    }

    protected List<VariableScopeRepresentation> retrieveResponseVariables(JsonNode propertyOwnerNode, String property, AbstractProcessScopeResolver abstractProcessScopeResolver) {
        return abstractProcessScopeResolver.retrieveVariables(propertyOwnerNode, property, "processVariableName", "processVariableType");
    }
}
