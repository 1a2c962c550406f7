/*
 * Resolves the variable scope of a BPMN editor model by filling a ProcessScope with the variables
 * declared at process level and by each activity. resolveProcess stores the process-level
 * execution variables under CACHE_KEY_ROOT_PROCESS, a key that ProcessScope.getActivityIdsScope
 * puts in every scope of a model of type 0. resolveActivity passes each activity to the resolver
 * registered for its stencil id. If no resolver is registered for that id, it instead reads the
 * variables declared by a matching custom stencil item in the process's stencil set.
 */
package com.welvaren.service.editor.scope.resolve;

import com.welvaren.editor.constants.StencilConstants;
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

public class BPMNProcessResolver extends AbstractProcessScopeResolver implements StencilConstants {
    protected static final Logger logger = LoggerFactory.getLogger(AbstractProcessScopeResolver.class);
    /**
     * Pseudo activity id under which the process-level variables are stored, so they can be placed
     * in scope alongside the real activity ids.
     */
    public static final String CACHE_KEY_ROOT_PROCESS = "__root__process__";

    public BPMNProcessResolver(ProcessScopeDataProvider processScopeDataProvider ) {
        super(processScopeDataProvider);
    }

    @Override
    protected ActivityReferenceMap getActivityReferenceMap(JsonNode editorJsonNode) {
        return JsonConverterUtil.getBpmnProcessActivityReferenceMap(editorJsonNode);
    }

    @Override
    protected void resolveProcess(ProcessScope process, JsonNode processJsonNode, String lastActivityId) {
        // Reads the executionvariables array of the process node, using the variableName and
        // variableType fields; lastActivityId plays no part here.
        process.addExecutionVariables(CACHE_KEY_ROOT_PROCESS, retrieveExecutionVariables(processJsonNode, "executionvariables"));
    }

    @Override
    protected void resolveActivity(ProcessScope processScope,
                                   JsonNode activityJsonNode,
                                   String activityId,
                                   ResolverContext resolverContext) {
        JsonNode stencilNode = activityJsonNode.get("stencil");
        // An activity with no stencil id contributes no variables.
        if (stencilNode != null && stencilNode.has("id")) {
            String stencilId = stencilNode.get("id").asText();
            StencilProcessScopeResolver handler = StencilProcessScopeResolver.getScopeResolver(stencilId);
            // A registered stencil handler takes precedence, and the custom stencil lookup runs
            // only when none exists for this id and the stencil set has items.
            if (handler != null) {
                handler.execute(processScope, activityJsonNode, activityId, stencilId,
                        resolverContext, this);
            } else if (processScope.getStencilSetInfo() != null && CollectionUtils.isNotEmpty(processScope.getStencilSetInfo().getStencilItems()) ) {
                handleCustomStep(processScope,activityId,stencilId);
            }
        }
    }

    /**
     * Registers the variables of the first stencil item whose id equals stencilId and that has a
     * custom definition, keyed by activityId. A definition missing a name or type is skipped: for
     * example (a, string) and (b, empty type) give the single variable a:string. If no definition
     * survives, nothing is added.
     */
    protected void handleCustomStep(ProcessScope processScope, String activityId, String stencilId) {
        for (BaseStencilItemDefinition stencilItem : processScope.getStencilSetInfo().getStencilItems()) {
            if (stencilItem.getCustomStencilItem() == null || !stencilItem.getId().equals(stencilId)) {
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
            // Only the first matching item is used, even when it yields no variables.
            break;
        }
    }

    /**
     * Uses the four-argument form of the inherited retrieveVariables, while the kickstart resolver
     * passes an extra false flag.
     */
    protected List<VariableScopeRepresentation> retrieveExecutionVariables(JsonNode propertyOwnerNode, String property) {
        return retrieveVariables(propertyOwnerNode, property, "variableName", "variableType");
    }
}
