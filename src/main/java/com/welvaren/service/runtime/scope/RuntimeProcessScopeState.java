/*
 * Works out, once at construction, which forms, form fields, variables and decision tables are
 * visible from one activity, and answers lookups against those collected sets and lists. The
 * constructor asks the process scope for the activity ids in scope for the given activity. It then
 * keeps each candidate form or decision table only if at least one activity linked to it is in
 * that set. Variables from five per-activity maps are appended both to one merged list and to a
 * list for their source. Form outcomes and decision table definitions are fetched through the data
 * provider, and the activity maps are recomputed from the process scope on each call.
 */
package com.welvaren.service.runtime.scope;

import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.form.FormOutcomeRepresentation;
import com.welvaren.model.editor.scope.DecisionTableScopeRepresentation;
import com.welvaren.model.editor.scope.FormScopeRepresentation;
import com.welvaren.model.editor.scope.VariableScopeRepresentation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RuntimeProcessScopeState {

    protected RuntimeProcessScopeRepresentation processScope;
    protected RuntimeProcessScopeDataProvider processScopeDataProvider;
    protected String activityId;
    /**
     * Replaced during collection by the set returned from the process scope; every later
     * membership test in this class uses that set.
     */
    protected Set<String> currentActivityIdsInScope = new HashSet<>();
    /**
     * Holds decision table ids, although scope membership is decided through each table's key.
     */
    protected Set<Long> currentDecisionTables = new HashSet<>();
    protected Set<Long> currentForms = new HashSet<>();
    /**
     * Holds the fields of every in-scope form in form order; different forms can contribute fields
     * with the same id, which is why retrieveFormFields returns a list.
     */
    protected List<FormFieldRepresentation> currentFormFields = new ArrayList<>();
    /**
     * Sources are appended in the order metadata, execution, response, field mappings, custom
     * stencil, so retrieveVariable's first match favours earlier sources when names clash.
     */
    protected List<VariableScopeRepresentation> currentVariables = new ArrayList<>(); // holds all variables
    protected List<VariableScopeRepresentation> currentResponseVariables = new ArrayList<>();
    protected List<VariableScopeRepresentation> currentMetadataVariables = new ArrayList<>();
    protected List<VariableScopeRepresentation> currentExecutionVariables = new ArrayList<>();
    protected List<VariableScopeRepresentation> currentFieldToVariableMappings = new ArrayList<>();
    protected List<VariableScopeRepresentation> currentCustomStencilVariables = new ArrayList<>();

    public RuntimeProcessScopeState(RuntimeProcessScopeRepresentation processScope, 
         RuntimeProcessScopeDataProvider processScopeDataProvider, String activityId) {
        this.processScope = processScope;
        this.processScopeDataProvider = processScopeDataProvider;
        this.activityId = activityId;
        
        // Collection runs only here; no query method re-runs it, so the state describes the scope
        // as it was at construction.
        collectCurrentProcessScopeData(processScope, activityId);
    }

    // --- scope state

    protected void collectCurrentProcessScopeData(RuntimeProcessScopeRepresentation currentProcessScope, String activityId) {
        
        // current activity
        currentActivityIdsInScope = currentProcessScope.getActivityIdsInScope(activityId);
        
        // forms currently in scope
        collectFormsScopeData(currentProcessScope.getForms(), currentProcessScope.getActivityIdsByFormIdMap(), currentActivityIdsInScope, currentForms, currentFormFields);
        
        // variables currently in scope
        collectVariablesScopeData(currentProcessScope.getMetadataVariables(), currentActivityIdsInScope, currentVariables, currentMetadataVariables); // metadata variables
        collectVariablesScopeData(currentProcessScope.getExecutionVariables(), currentActivityIdsInScope, currentVariables, currentExecutionVariables); // execution variables
        collectVariablesScopeData(currentProcessScope.getResponseVariables(), currentActivityIdsInScope, currentVariables, currentResponseVariables); // return payload variables
        collectVariablesScopeData(currentProcessScope.getFieldToVariableMappings(), currentActivityIdsInScope, currentVariables, currentFieldToVariableMappings); // embedded form field mappings
        collectVariablesScopeData(currentProcessScope.getCustomStencilVariables(), currentActivityIdsInScope, currentVariables, currentCustomStencilVariables); // variables added via custom stencils
        
        // decision tables currently in scope
        collectDecisionTablesScopeData(currentProcessScope.getDecisionTables(), currentProcessScope.getActivityIdsByDecisionTableKeyMap(), currentActivityIdsInScope, currentDecisionTables);
    }

    /**
     * Keeps a candidate form when any activity id listed for that form's id is in scope, then
     * records the id and appends its field variables. A form id with no map entry or an empty list
     * is out of scope. Example: form 7 is used by activities A and B and the scope is {B}, so 7 is
     * added and its fields are appended.
     */
    @SuppressWarnings("rawtypes")
    protected void collectFormsScopeData(List<FormScopeRepresentation> candidateForms, 
                    Map<Long, List<String>> activityIdsByFormIdMap, Set<String> activityIdsInScope, 
                    Set<Long> forms, List<FormFieldRepresentation> formFields) {
        
        if(candidateForms != null) {
            boolean formInScope;
            for(FormScopeRepresentation candidateForm : candidateForms) {
                // Ids already recorded are skipped, so a form listed twice among the candidates
                // contributes its fields once.
                if(!forms.contains(candidateForm.getId())) {
                    formInScope = false;
                    List<String> activityIdsWithForm = activityIdsByFormIdMap.get(candidateForm.getId());
                    
                    if(activityIdsWithForm != null) {
                        for(String activityIdWithForm : activityIdsWithForm) {
                            if (activityIdsInScope.contains(activityIdWithForm)) {
                                formInScope = true;
                                break;
                            }
                        }
                    }
                    
                    if(formInScope) {
                        forms.add(candidateForm.getId());
                        if(candidateForm.getFieldVariables() != null) {
                            for(FormFieldRepresentation formField : candidateForm.getFieldVariables()) {
                                formFields.add(formField);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Copies every variable of each in-scope activity into both the merged and the per-source
     * list. A null map or a null list adds nothing. Nothing is deduplicated, so a variable listed
     * under two in-scope activities appears twice.
     */
    @SuppressWarnings("rawtypes")
    protected void collectVariablesScopeData(Map<String, List<VariableScopeRepresentation>> processVariablesMap, 
                    Set<String> activityIdsInScope, List<VariableScopeRepresentation> mergedVariables, 
                    List<VariableScopeRepresentation> separatedVariables) {
        
        if(processVariablesMap != null) {
            for(String activityIdWithVariables : processVariablesMap.keySet()) {
                 if (activityIdsInScope.contains(activityIdWithVariables)) {
                     List<VariableScopeRepresentation> processVariables = processVariablesMap.get(activityIdWithVariables);
                     if(processVariables != null) {
                         for(VariableScopeRepresentation variable : processVariables) {
                             mergedVariables.add(variable);
                             separatedVariables.add(variable);
                         }
                     }
                 }
              }
        }
    }

    /**
     * Works like the form collection, but the activity lookup is keyed by the table's key while
     * the result holds its id. Example: table 12 with key risk is mapped to activities [A] and A
     * is in scope, so 12 is added.
     */
    @SuppressWarnings("rawtypes")
    protected void collectDecisionTablesScopeData(List<DecisionTableScopeRepresentation> candidateDecisionTables, 
                    Map<String, List<String>> activityIdsByDecisionTableKeyMap, Set<String> activityIdsInScope,
                    Set<Long> decisionTables) {
        
        if(candidateDecisionTables != null) {
            for(DecisionTableScopeRepresentation candidateDecisionTable : candidateDecisionTables) {
                if(!decisionTables.contains(candidateDecisionTable.getId())) {
                    boolean decisionTableInScope = false;
                    List<String> activityIdsWithDecisionTable = activityIdsByDecisionTableKeyMap.get(candidateDecisionTable.getKey());
                    
                    if(activityIdsWithDecisionTable != null) {
                        for(String activityIdWithDecisionTable : activityIdsWithDecisionTable) {
                            if (activityIdsInScope.contains(activityIdWithDecisionTable)) {
                                decisionTableInScope = true;
                                break;
                            }
                        }
                    }
                    
                    if(decisionTableInScope) {
                        decisionTables.add(candidateDecisionTable.getId());
                    }
                }
            }
        }
    }

    // --- form methods

    public boolean hasForm(Long modelId) {
        return currentForms.contains(modelId);
    }

    /**
     * Goes through retrieveFormFields without skipping display-only fields, so a display-only
     * field alone is enough to return true.
     */
    public boolean hasFormField(String ref) {
        List<FormFieldRepresentation> fields = retrieveFormFields(ref);
        return fields != null && fields.size() > 0;
    }

    /**
     * Returns false for a null ref, for a form not in scope, when the provider has no definition,
     * or when the definition has no outcomes. Otherwise returns true as soon as an outcome name
     * equals ref exactly, which is case-sensitive.
     */
    public boolean hasFormOutcome(Long formId, String ref) {
        if (ref == null) {
            return false;
        } else {
            if (!hasForm(formId)) {
                return false;
            } else {
                FormDefinitionRepresentation form = processScopeDataProvider.getForm(formId);
                if (form == null) {
                    return false;
                } else {
                    List<FormOutcomeRepresentation> outcomes = form.getOutcomes();
                    if (outcomes == null) {
                        return false;
                    } else {
                        Iterator<FormOutcomeRepresentation> iter = outcomes.iterator();

                        while(iter.hasNext()) {
                            FormOutcomeRepresentation outcome = iter.next();
                            if (ref.equals(outcome.getName())) {
                                return true;
                            }
                        }

                        return false;
                    }
                }
            }
        }
    }

    /**
     * The process scope builds this map from the in-scope activity ids on every call.
     */
    public Map<String, Long> getCurrentFormActivities() {
        return this.processScope.getCurrentFormIdsByActivityIds(currentActivityIdsInScope);
    }

    public List<FormFieldRepresentation> retrieveFormFields(String id) {
        return retrieveFormFields(id, false);
    }

    /**
     * Scans all in-scope form fields in order and returns every field whose id matches, or an
     * empty list. With skipReadonlyFields set, fields marked display-only are dropped. The id must
     * not be null, because equals is called on it.
     */
    public List<FormFieldRepresentation> retrieveFormFields(String id, boolean skipReadonlyFields) {
        List<FormFieldRepresentation> responseFields = new ArrayList<>();
        for (FormFieldRepresentation formField : currentFormFields) {
            if (id.equals(formField.getId())) {
                if (!skipReadonlyFields || !formField.isDisplayOnly()) {
                    responseFields.add(formField);
                }
            }
        }
        return responseFields;
    }

    // --- variable methods

    public boolean hasVariable(String ref) {
        return retrieveVariable(ref) != null;
    }
    
    public VariableScopeRepresentation retrieveVariable(String name) {
        return retrieveVariable(name, currentVariables);
    }
    
    /**
     * Returns the first variable in the given list whose process variable name equals name, or
     * null if none matches; the name must not be null.
     */
    protected VariableScopeRepresentation retrieveVariable(String name, List<VariableScopeRepresentation> currentVariables) {
        for (VariableScopeRepresentation variable : currentVariables) {
            if (name.equals(variable.getProcessVariableName())) {
                return variable;
            }
        }
        return null;
    }

    // --- decision table methods
    
    public boolean hasDecisionTable(Long modelId) {
        return currentDecisionTables.contains(modelId);
    }
    
    public Map<String, String> getCurrentDecisionTableActivities() {
        return this.processScope.getCurrentDecisionTableIdsByActivityIds(currentActivityIdsInScope);
    }
    
    /**
     * Looks the table up by name through the provider, with no check that it is in the current
     * scope.
     */
    public DecisionTableScopeRepresentation getDecisionTableDefinition(String name) {
        return this.processScopeDataProvider.getDecisionTable(name);
    }

}
