/*
 * Collects what a process model brings into scope, keyed by activity id, so callers can ask which
 * forms, variables, decision tables and collapsed sub-processes apply to a given set of
 * activities. Builders call the add and associate methods while walking the model; these skip
 * entries already present, matched by form id, process variable name, decision table id or
 * activity id. The getCurrent methods take the activity ids in scope and turn the stored lists and
 * id-to-activities maps into activity-to-id maps. Model and stencil set stay server-side; the
 * model's id and type reach JSON as derived properties.
 */
package com.welvaren.model.editor.scope;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvaren.domain.editor.Model;
import com.welvaren.model.editor.stencil.StencilInfoDefinition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a process model puts in scope, keyed by the id of the activity that brings it in: forms,
 * variables of each kind, decision tables and the collapsed sub-processes the activities call.
 */
public class ProcessScopeRepresentation {

    protected Model model;
    protected StencilInfoDefinition stencilSetInfo;
    protected List<String> activityIds = new LinkedList<>();
    /**
     * Nothing in this class writes to this map; it changes only through the setter or the map the
     * getter returns.
     */
    protected Map<String, String> activitySidsByActivityIdMap = new HashMap<>();
    /**
     * Per activity, forms in the order added; getCurrentFormIdsByActivityIds reports only the
     * first one.
     */
    protected Map<String, List<FormScopeRepresentation>> forms = new HashMap<>();
    /**
     * These four maps are filled through addVariable and addVariables, so each activity keeps one
     * entry per process variable name.
     */
    protected Map<String, List<VariableScopeRepresentation>> responseVariables = new HashMap<>();
    protected Map<String, List<VariableScopeRepresentation>> executionVariables = new HashMap<>();
    protected Map<String, List<VariableScopeRepresentation>> metadataVariables = new HashMap<>();
    protected Map<String, List<VariableScopeRepresentation>> customStencilVariables = new HashMap<>();
    /**
     * These three maps have no add helper here; callers fill them through the getters, so the name
     * check of addVariables does not apply to them.
     */
    protected Map<String, List<VariableScopeRepresentation>> fieldToVariableMappings = new HashMap<>();
    protected Map<String, List<EntityVariableScopeRepresentation>> entityVariables = new HashMap<>();
    protected Map<String, List<VariableMappingRepresentation>> reusableFieldMapping = new HashMap<>();
    /**
     * Kept free of id duplicates by addDecisionTable; a table with a null id is never treated as a
     * duplicate.
     */
    protected List<DecisionTableScopeRepresentation> decisionTables = new LinkedList<>();
    /**
     * Stored from table id to the activities using it, so a table shared by several activities is
     * listed once with all of them.
     */
    protected Map<Long, List<String>> activityIdsByDecisionTableIdMap = new HashMap<>();
    /**
     * Direct and nested sub-process links are kept apart so
     * getCurrentCollapsedSubProcessIdsByActivityIds can let direct ones override nested ones.
     */
    protected Map<Long, List<String>> activityIdsByDirectSubProcessIdMap = new HashMap<>();
    protected Map<Long, List<String>> activityIdsByNestedSubProcessIdMap = new HashMap<>();
    /**
     * Kept unique by addActivityWithExcludedSubProcess, in insertion order.
     */
    protected List<String> activitiesWithExcludedSubProcess = new LinkedList<>();

    /**
     * Hidden from JSON; the model's id and type reach clients through getModelId and
     * getProcessModelType instead.
     */
    @JsonIgnore
    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    /**
     * Returns null rather than failing when no model is set.
     */
    public Long getModelId() {
        return model != null ? model.getId() : null;
    }

    /** 0 (BPMN) when the model has no type. */
    public int getProcessModelType() {
        // Checks for a null type before unboxing, which would otherwise throw; e.g. a model with
        // type 2 gives 2, a model with no type gives 0.
        return model != null && model.getModelType() != null ? model.getModelType() : 0;
    }

    /**
     * The stencil set is left out of JSON.
     */
    @JsonIgnore
    public StencilInfoDefinition getStencilSetInfo() {
        return stencilSetInfo;
    }

    public void setStencilSetInfo(StencilInfoDefinition stencilSetInfo) {
        this.stencilSetInfo = stencilSetInfo;
    }

    public List<String> getActivityIds() {
        return activityIds;
    }

    public void setActivityIds(List<String> activityIds) {
        this.activityIds = activityIds;
    }

    public Map<String, String> getActivitySidsByActivityIdMap() {
        return activitySidsByActivityIdMap;
    }

    public void setActivitySidsByActivityIdMap(Map<String, String> activitySidsByActivityIdMap) {
        this.activitySidsByActivityIdMap = activitySidsByActivityIdMap;
    }

    public Map<String, List<FormScopeRepresentation>> getForms() {
        return forms;
    }

    /** A form already listed for the activity (same id) is not added again. */
    public void addForm(String activityId, FormScopeRepresentation form) {
        // Creates the activity's list on first use, so the duplicate scan below always has a list
        // to walk.
        List<FormScopeRepresentation> activityForms = forms.computeIfAbsent(activityId, k -> new LinkedList<>());
        for (FormScopeRepresentation existing : activityForms) {
            // A form with a null id never matches, so forms without ids are always appended; e.g.
            // adding a form with id 7 twice for activity A leaves one entry, the first.
            if (existing.getId() != null && existing.getId().equals(form.getId())) {
                return;
            }
        }
        activityForms.add(form);
    }

    /** Activity id to form id, for the activities in scope. */
    public Map<String, Long> getCurrentFormIdsByActivityIds(Set<String> activityIdsInScope) {
        Map<String, Long> result = new HashMap<>();
        for (Map.Entry<String, List<FormScopeRepresentation>> entry : forms.entrySet()) {
            // A null scope gives an empty result, and activities whose form list is empty are
            // skipped, so get(0) below always finds an element.
            if (activityIdsInScope != null && activityIdsInScope.contains(entry.getKey()) && !entry.getValue().isEmpty()) {
                // Only the first form per activity counts; e.g. activity A with forms 3 then 5
                // yields A -> 3.
                result.put(entry.getKey(), entry.getValue().get(0).getId());
            }
        }
        return result;
    }

    public Map<String, List<VariableScopeRepresentation>> getResponseVariables() {
        return responseVariables;
    }

    public void addResponseVariable(String activityId, VariableScopeRepresentation variable) {
        addVariable(responseVariables, activityId, variable);
    }

    public void addResponseVariables(String activityId, List<VariableScopeRepresentation> variables) {
        addVariables(responseVariables, activityId, variables);
    }

    public Map<String, List<VariableScopeRepresentation>> getExecutionVariables() {
        return executionVariables;
    }

    public void addExecutionVariable(String activityId, VariableScopeRepresentation variable) {
        addVariable(executionVariables, activityId, variable);
    }

    public void addExecutionVariables(String activityId, List<VariableScopeRepresentation> variables) {
        addVariables(executionVariables, activityId, variables);
    }

    public Map<String, List<VariableScopeRepresentation>> getMetadataVariables() {
        return metadataVariables;
    }

    public void addMetadataVariable(String activityId, VariableScopeRepresentation variable) {
        addVariable(metadataVariables, activityId, variable);
    }

    public void addMetadataVariables(String activityId, List<VariableScopeRepresentation> variables) {
        addVariables(metadataVariables, activityId, variables);
    }

    public Map<String, List<VariableScopeRepresentation>> getCustomStencilVariables() {
        return customStencilVariables;
    }

    public void addCustomStencilVariables(String activityId, List<VariableScopeRepresentation> variables) {
        addVariables(customStencilVariables, activityId, variables);
    }

    public Map<String, List<VariableScopeRepresentation>> getFieldToVariableMappings() {
        return fieldToVariableMappings;
    }

    public Map<String, List<EntityVariableScopeRepresentation>> getEntityVariables() {
        return entityVariables;
    }

    public Map<String, List<VariableMappingRepresentation>> getReusableFieldMapping() {
        return reusableFieldMapping;
    }

    /**
     * Wraps a single variable in a list so it goes through the same name check as a batch.
     */
    protected void addVariable(Map<String, List<VariableScopeRepresentation>> map, String activityId, VariableScopeRepresentation variable) {
        // A null variable is ignored rather than added.
        if (variable != null) {
            List<VariableScopeRepresentation> variables = new LinkedList<>();
            variables.add(variable);
            addVariables(map, activityId, variables);
        }
    }

    /** A variable whose name is already listed for the activity is not added again. */
    protected void addVariables(Map<String, List<VariableScopeRepresentation>> map, String activityId, List<VariableScopeRepresentation> variables) {
        // A null list adds nothing and does not create the activity's entry.
        if (variables == null) {
            return;
        }
        // Creates the activity's entry even when the list is empty, so the key then appears in the
        // map with no variables.
        List<VariableScopeRepresentation> existing = map.computeIfAbsent(activityId, k -> new LinkedList<>());
        for (VariableScopeRepresentation variable : variables) {
            boolean found = false;
            for (VariableScopeRepresentation current : existing) {
                // Matching is by process variable name only, and existing entries with a null name
                // never match. Because matches are appended to the same list during the loop,
                // duplicates inside one batch are filtered too; e.g. existing [x:string] plus
                // [x:long, y, y] leaves [x:string, y].
                if (current.getProcessVariableName() != null && current.getProcessVariableName().equals(variable.getProcessVariableName())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                existing.add(variable);
            }
        }
    }

    public List<DecisionTableScopeRepresentation> getDecisionTables() {
        return decisionTables;
    }

    public void addDecisionTable(DecisionTableScopeRepresentation decisionTable) {
        for (DecisionTableScopeRepresentation existing : decisionTables) {
            // Same rule as addForm: a duplicate is a table with the same non-null id, and the
            // first one added is kept.
            if (existing.getId() != null && existing.getId().equals(decisionTable.getId())) {
                return;
            }
        }
        decisionTables.add(decisionTable);
    }

    public Map<Long, List<String>> getActivityIdsByDecisionTableIdMap() {
        return activityIdsByDecisionTableIdMap;
    }

    public void associateDecisionTableWithActivity(Long decisionTableId, String activityId) {
        associate(activityIdsByDecisionTableIdMap, decisionTableId, activityId);
    }

    public Map<String, Long> getCurrentDecisionTableIdsByActivityIds(Set<String> activityIdsInScope) {
        // Each activity in scope is mapped to a table linked to it; activities in scope with no
        // table are absent from the result.
        return currentIds(activityIdsByDecisionTableIdMap, activityIdsInScope);
    }

    /**
     * direct: the activity calls the sub-process itself; otherwise the sub-process is called further
     * down. A direct association wins for an activity.
     */
    public void associateCollapsedSubProcessWithActivity(Long subProcessModelId, String activityId, boolean direct) {
        // The same pair can be recorded in both maps if called with both flag values.
        associate(direct ? activityIdsByDirectSubProcessIdMap : activityIdsByNestedSubProcessIdMap, subProcessModelId, activityId);
    }

    public Map<String, Long> getCurrentCollapsedSubProcessIdsByActivityIds(Set<String> activityIdsInScope) {
        Map<String, Long> result = currentIds(activityIdsByNestedSubProcessIdMap, activityIdsInScope);
        // Nested entries go in first and direct ones are put over them, so a direct link replaces
        // a nested one for the same activity; e.g. A nested to 10 and direct to 20 yields A -> 20.
        result.putAll(currentIds(activityIdsByDirectSubProcessIdMap, activityIdsInScope));
        return result;
    }

    public List<String> getActivitiesWithExcludedSubProcess() {
        return activitiesWithExcludedSubProcess;
    }

    public void addActivityWithExcludedSubProcess(String activityId) {
        // Keeps each activity id at most once.
        if (!activitiesWithExcludedSubProcess.contains(activityId)) {
            activitiesWithExcludedSubProcess.add(activityId);
        }
    }

    public boolean hasActivityWithExcludedSubProcess() {
        return !activitiesWithExcludedSubProcess.isEmpty();
    }

    protected void associate(Map<Long, List<String>> map, Long id, String activityId) {
        // Each activity is listed once per id, but one activity can appear under several ids.
        List<String> activityIdsForId = map.computeIfAbsent(id, k -> new LinkedList<>());
        if (!activityIdsForId.contains(activityId)) {
            activityIdsForId.add(activityId);
        }
    }

    protected Map<String, Long> currentIds(Map<Long, List<String>> map, Set<String> activityIdsInScope) {
        Map<String, Long> result = new HashMap<>();
        // A null scope counts as empty, so the result is then empty.
        Set<String> inScope = activityIdsInScope != null ? activityIdsInScope : new HashSet<>();
        for (Map.Entry<Long, List<String>> entry : map.entrySet()) {
            for (String activityId : entry.getValue()) {
                if (inScope.contains(activityId)) {
                    // An activity linked to several ids keeps whichever id this HashMap iteration
                    // reaches last, and that order is not defined.
                    result.put(activityId, entry.getKey());
                }
            }
        }
        return result;
    }
}
