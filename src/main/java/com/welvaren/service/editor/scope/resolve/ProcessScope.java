/*
 * Holds the resolved variable scope of one process model, adding an activity reference map and the
 * scopes of collapsed subprocesses to the inherited representation. Each add and override method
 * builds a short-lived field or mapping resolver around this object and the given activity JSON,
 * so every change lands back in this scope. getActivityIdsScope and getAllActivityJsonNodes both
 * read the activity reference map, so setActivityReferenceMap must be called first. The JsonIgnore
 * markings keep these computed accessors out of Jackson output.
 */
package com.welvaren.service.editor.scope.resolve;

import com.welvaren.editor.json.converter.util.ActivityReferenceMap;
import com.welvaren.editor.json.converter.util.JsonConverterUtil;
import com.welvaren.model.editor.scope.ProcessScopeRepresentation;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProcessScope extends ProcessScopeRepresentation {

    /**
     * Source for computing which activity ids are in scope and for looking up the JSON of each
     * activity.
     */
    protected ActivityReferenceMap activityReferenceMap;
    /**
     * Scopes of referenced subprocesses, kept at most once per non-null model id and searched by
     * getCollapsedSubProcessScope.
     */
    protected List<ProcessScope> collapsedSubProcesses = new LinkedList<>();

    @JsonIgnore
    public void addFieldsToProcessScopeVariableMap(JsonNode activityJsonNode, String activityId, String property) {
        ProcessScopeFormFieldResolver processScopeFormFieldResolver = new ProcessScopeFormFieldResolver(activityJsonNode, this, activityId);
        processScopeFormFieldResolver.addFieldsToProcessScopeVariableMap(property);
    }

    @JsonIgnore
    public void addExecutionVariableApplyingMapping(JsonNode activityJsonNode, String activityId, String property) {
        ProcessScopeVariableMappingResolver processScopeVariableMappingResolver = new ProcessScopeVariableMappingResolver(activityJsonNode, this, activityId);
        // Whatever the mapping resolver reads from property is registered as an execution variable
        // of this activity.
        addExecutionVariable(activityId, processScopeVariableMappingResolver.retrieveStoreEntityVariableMapping(property));
    }

    @JsonIgnore
    public void overrideProcessScopeFormVariableWithTheMappedFormVariable(JsonNode activityJsonNode, String activityId) {
        ProcessScopeVariableMappingResolver processScopeVariableMappingResolver = new ProcessScopeVariableMappingResolver(activityJsonNode, this, activityId);
        processScopeVariableMappingResolver.overrideProcessScopeFormVariableWithTheMappedFormVariable();
    }

    @JsonIgnore
    public void overrideProcessScopeExecutionVariableWithTheMappedExecutionVariable(JsonNode activityJsonNode, String activityId) {
        ProcessScopeVariableMappingResolver processScopeVariableMappingResolver = new ProcessScopeVariableMappingResolver(activityJsonNode, this, activityId);
        processScopeVariableMappingResolver.overrideProcessScopeExecutionVariableWithTheMappedExecutionVariable();
    }

    @JsonIgnore
    public Set<String> getActivityIdsScope(String activityId) {
        Set<String> activityIdsInsScope = new HashSet<>();
        if (activityReferenceMap != null) {
            // model type 0 is a BPMN process, whose root variables are always in scope
            if(getProcessModelType() == 0) {
                activityIdsInsScope.add(BPMNProcessResolver.CACHE_KEY_ROOT_PROCESS);
            }
            activityIdsInsScope.addAll(activityReferenceMap.getActivityIdsInScope(activityId));
        }
        return activityIdsInsScope;
    }

    @JsonIgnore
    public Map<String, JsonNode> getAllActivityJsonNodes() {
        Map<String, JsonNode> activities = new HashMap<>();
        // Flattens each lookup result to its JSON node, keyed by activity id; if the map reports
        // no activities, the result is an empty map.
        Map<String, JsonConverterUtil.JsonLookupResult> allActivities = activityReferenceMap.getAllActivities();
        if(allActivities != null) {
            for(String activityId: allActivities.keySet()) {
                activities.put(activityId, allActivities.get(activityId).getJsonNode());
            }
        }
        return activities;
    }

    public void setActivityReferenceMap(ActivityReferenceMap activityReferenceMap) {
        this.activityReferenceMap = activityReferenceMap;
    }

    @JsonIgnore
    public List<ProcessScope> getCollapsedSubProcesses() {
        return collapsedSubProcesses;
    }

    /**
     * Adds the scope unless one with an equal model id is already present. An entry with a null
     * model id never counts as a match, so a scope with a null id is always appended.
     */
    public void addCollapsedSubProcess(ProcessScope collapsedSubProcessScope) {
        if (collapsedSubProcesses != null) {
            boolean found = false;
            for (ProcessScope processScope : collapsedSubProcesses) {
                if (processScope.getModelId() != null && processScope.getModelId().equals(collapsedSubProcessScope.getModelId())) {
                    // already exists
                    found = true;
                    break;
                }
            }
            if (!found) {
                collapsedSubProcesses.add(collapsedSubProcessScope);
            }
        } else {
            // Recreates the list if it has been set to null, so the first added scope is not lost.
            collapsedSubProcesses = new LinkedList<>();
            collapsedSubProcesses.add(collapsedSubProcessScope);
        }
    }

    /**
     * Linear search by model id; a null id or no match returns null.
     */
    public ProcessScope getCollapsedSubProcessScope(Long modelId) {
        if (modelId != null) {
            for (ProcessScope processScope : collapsedSubProcesses) {
                if (modelId.equals(processScope.getModelId())) {
                    return processScope;
                }
            }
        }
        return null;
    }
}
