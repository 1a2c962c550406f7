/*
 * Works out which forms, form fields, variables and decision tables are visible at one activity,
 * inside a chain of process models that goes from the root process down through collapsed sub
 * processes. The constructor walks the identifier chain. The first entry must be the root process,
 * and every later entry is looked up as a collapsed sub process scope of the root. All entries but
 * the last fill the parent collections, and the last fills the current collections and sets the
 * current scope. The query methods read those collections, checking current data before parent
 * data. The navigation methods build an edited identifier chain and construct a new instance from
 * it.
 */
package com.welvaren.service.editor.scope.resolve;

import com.welvaren.domain.editor.Model;
import com.welvaren.model.editor.decisiontable.DecisionTableDefinitionRepresentation;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.form.FormOutcomeRepresentation;
import com.welvaren.model.editor.scope.DecisionTableScopeRepresentation;
import com.welvaren.model.editor.scope.FormScopeRepresentation;
import com.welvaren.model.editor.scope.ProcessScopeIdentifierRepresentation;
import com.welvaren.model.editor.scope.VariableScopeRepresentation;
import com.welvaren.service.exception.InternalServerErrorException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All state is filled by the constructor, and no method shown here changes it afterwards, so
 * moving to another activity or sub process goes through the newState methods, which return a
 * fresh instance.
 */
public class ProcessScopeStateImpl implements ProcessScopeState {
	
	protected ProcessScopeRuntime processScopeRuntime;
	protected ProcessScope rootProcessScope;
	protected ProcessScopeDataProvider processScopeDataProvider;
	
	/**
	 * Kept so the newState methods can rebuild the chain: index 0 is the root process, and the
	 * last entry is the process and activity being resolved.
	 */
	protected List<ProcessScopeIdentifierRepresentation> processScopeIdentifiers;
	
	/**
	 * Parent scopes are stored in chain order, root first. getCurrentCollapsedSubProcessActivities
	 * uses them to spot sub process references that would lead back into the chain.
	 */
	protected List<ProcessScope> parentProcessScopes = new LinkedList<ProcessScope>();
	
	/**
	 * The parent sets and lists collect data from every parent in the chain together, with no
	 * record of which parent contributed what.
	 */
	protected Set<Long> parentDecisionTables = new HashSet<Long>();
	
	protected Set<Long> parentForms = new HashSet<Long>();
	protected Set<FormFieldRepresentation> parentFormFields = new HashSet<FormFieldRepresentation>();
	
	/**
	 * Every in-scope variable lands in this merged list and also in exactly one of the per-kind
	 * lists below. As lists, they keep insertion order and any duplicates.
	 */
	protected List<VariableScopeRepresentation> parentVariables = new ArrayList<VariableScopeRepresentation>();
	protected List<VariableScopeRepresentation> parentResponseVariables = new ArrayList<VariableScopeRepresentation>();
	protected List<VariableScopeRepresentation> parentMetadataVariables = new ArrayList<VariableScopeRepresentation>();
	protected List<VariableScopeRepresentation> parentExecutionVariables = new ArrayList<VariableScopeRepresentation>();
	protected List<VariableScopeRepresentation> parentFieldToVariableMappings = new ArrayList<VariableScopeRepresentation>();
	protected List<VariableScopeRepresentation> parentCustomStencilVariables = new ArrayList<VariableScopeRepresentation>();
	
	/**
	 * This stays null if the identifier list is empty, because the constructor loop then never
	 * reaches a last entry.
	 */
	protected ProcessScope currentProcessScope = null;
	
	protected Set<String> currentActivityIdsInScope = new HashSet<String>();
	
	protected Set<Long> currentDecisionTables = new HashSet<Long>();
	
	protected Set<Long> currentForms = new HashSet<Long>();
	protected Set<FormFieldRepresentation> currentFormFields = new HashSet<FormFieldRepresentation>();
	
	protected List<VariableScopeRepresentation> currentVariables = new ArrayList<VariableScopeRepresentation>();
	protected List<VariableScopeRepresentation> currentResponseVariables = new ArrayList<VariableScopeRepresentation>();
	protected List<VariableScopeRepresentation> currentMetadataVariables = new ArrayList<VariableScopeRepresentation>();
	protected List<VariableScopeRepresentation> currentExecutionVariables = new ArrayList<VariableScopeRepresentation>();
	protected List<VariableScopeRepresentation> currentFieldToVariableMappings = new ArrayList<VariableScopeRepresentation>();
	protected List<VariableScopeRepresentation> currentCustomStencilVariables = new ArrayList<VariableScopeRepresentation>();
	
	/**
	 * Precondition: the first identifier's model id must equal the root scope's model id, or an
	 * InternalServerErrorException is thrown. Example: for [(A,a1),(B,b2)] with A as the root, A
	 * is scoped at a1 into the parent data, and B is found under the root and scoped at b2 as the
	 * current data. With a single identifier, the root is current and there are no parents.
	 */
	public ProcessScopeStateImpl(ProcessScopeRuntime processScopeRuntime, List<ProcessScopeIdentifierRepresentation> processScopeIdentifiers) {
		this.processScopeRuntime = processScopeRuntime;
		this.rootProcessScope = processScopeRuntime.getRootProcessScope();
		this.processScopeDataProvider = processScopeRuntime.getProcessScopeDataProvider();
		this.processScopeIdentifiers = processScopeIdentifiers;
		
		for (int i=0; i<processScopeIdentifiers.size(); i++) {
			ProcessScopeIdentifierRepresentation processScopeIdentifier = processScopeIdentifiers.get(i);
			ProcessScope processScope = null;
			if (i==0) {
				if (!processScopeIdentifier.getProcessModelId().equals(rootProcessScope.getModelId())) {
					throw new InternalServerErrorException("The first process in the passed in process scope identifier " +
							"must match the root process of the process scope runtime");
				} else {
					processScope = rootProcessScope;
				}
			} else {
				// The lookup always starts from the root scope, not from the previous entry, so
				// every sub process in the chain has to be reachable from the root's collapsed sub
				// process scopes.
				processScope = rootProcessScope.getCollapsedSubProcessScope(processScopeIdentifier.getProcessModelId());
				if (processScope == null) {
					throw new InternalServerErrorException("Could not create a process scope state since process model " +
							processScopeIdentifier.getProcessModelId() + " couldn't be found");
				}
			}
			
			// Only the last entry counts as current, so for a chain of n entries this method calls
			// collectParentProcessData n-1 times.
			if (i < processScopeIdentifiers.size() -1) {
				collectParentProcessData(processScope, processScopeIdentifier.getProcessActivityId());
			} else {
				collectCurrentProcessScopeData(processScope, processScopeIdentifier.getProcessActivityId());
			}
		}
	}
	
	/**
	 * Can run several times for one instance, once per parent, and each call adds to the same
	 * shared parent collections.
	 */
	protected void collectParentProcessData(ProcessScope parentProcessScope, String activityId) {
		this.parentProcessScopes.add(parentProcessScope);
		
		// Calculate scope
		Set<String> activityIdsInScope = parentProcessScope.getActivityIdsScope(activityId);
		
		collectFormsScopeData(parentProcessScope.getForms(), activityIdsInScope, parentForms, parentFormFields);
		
		// The order of these calls sets the order of the merged list: metadata, execution,
		// response, field mappings, custom stencil. Because retrieveVariable returns the first
		// name match, this order decides which kind wins when two variables share a name.
		collectVariablesScopeData(parentProcessScope.getMetadataVariables(), activityIdsInScope, parentVariables, parentMetadataVariables);
		collectVariablesScopeData(parentProcessScope.getExecutionVariables(), activityIdsInScope, parentVariables, parentExecutionVariables);
		collectVariablesScopeData(parentProcessScope.getResponseVariables(), activityIdsInScope, parentVariables, parentResponseVariables);
		collectVariablesScopeData(parentProcessScope.getFieldToVariableMappings(), activityIdsInScope, parentVariables, parentFieldToVariableMappings);
		collectVariablesScopeData(parentProcessScope.getCustomStencilVariables(), activityIdsInScope, parentVariables, parentCustomStencilVariables);
		
		collectDecisionTablesScopeData(parentProcessScope.getDecisionTables(), parentProcessScope.getActivityIdsByDecisionTableIdMap(), activityIdsInScope, parentDecisionTables);
	}
	
	protected void collectCurrentProcessScopeData(ProcessScope currentProcessScope, String activityId) {
		// Both the scope and its activity id set are kept, because getCurrentFormActivities,
		// getCurrentDecisionTableActivities and the sub process methods pass the set back into
		// this scope.
		this.currentProcessScope = currentProcessScope;
		
		// Calculate scope
		this.currentActivityIdsInScope = currentProcessScope.getActivityIdsScope(activityId);
		
		collectFormsScopeData(currentProcessScope.getForms(), currentActivityIdsInScope, currentForms, currentFormFields);
		
		collectVariablesScopeData(currentProcessScope.getMetadataVariables(), currentActivityIdsInScope, currentVariables, currentMetadataVariables);
		collectVariablesScopeData(currentProcessScope.getExecutionVariables(), currentActivityIdsInScope, currentVariables, currentExecutionVariables);
		collectVariablesScopeData(currentProcessScope.getResponseVariables(), currentActivityIdsInScope, currentVariables, currentResponseVariables);
		collectVariablesScopeData(currentProcessScope.getFieldToVariableMappings(), currentActivityIdsInScope, currentVariables, currentFieldToVariableMappings);
		collectVariablesScopeData(currentProcessScope.getCustomStencilVariables(), currentActivityIdsInScope, currentVariables, currentCustomStencilVariables);
		
		collectDecisionTablesScopeData(currentProcessScope.getDecisionTables(), currentProcessScope.getActivityIdsByDecisionTableIdMap(), currentActivityIdsInScope, currentDecisionTables);
	}
	
	/**
	 * The candidate map is keyed by activity id. A form counts only when its key is in scope, and
	 * then its id and all its field variables are added. A null map adds nothing, as does a form
	 * whose field list is null (its id is still added).
	 */
	protected void collectFormsScopeData(Map<String, List<FormScopeRepresentation>> candidateForms, 
			Set<String> activityIdsInScope, Set<Long> forms, Set<FormFieldRepresentation> formFields) {
		if (candidateForms != null) {
			for (Map.Entry<String,List<FormScopeRepresentation>> currentForMapList : candidateForms.entrySet()) {
				for (FormScopeRepresentation currentFormScopeRepresentation : currentForMapList.getValue()) {
					if (activityIdsInScope.contains(currentForMapList.getKey())) {
						forms.add(currentFormScopeRepresentation.getId());
						if (currentFormScopeRepresentation.getFieldVariables() != null) {
							for (FormFieldRepresentation formField : currentFormScopeRepresentation.getFieldVariables()) {
								formFields.add(formField);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Entries whose activity id is out of scope are skipped, as are null or empty lists. Each kept
	 * variable is added to both the merged list and the per-kind list.
	 */
	protected void collectVariablesScopeData(Map<String, List<VariableScopeRepresentation>> processVariablesMap, Set<String> activityIdsInScope,
			List<VariableScopeRepresentation> mergedVariables, List<VariableScopeRepresentation> separatedVariables) {
		
		if (processVariablesMap != null) {
			for (String activityIdWithVariables : processVariablesMap.keySet()) {
				if (activityIdsInScope.contains(activityIdWithVariables)) {
					List<VariableScopeRepresentation> processVariables = processVariablesMap.get(activityIdWithVariables);
					if (processVariables != null && processVariables.size() > 0) {
						for (VariableScopeRepresentation variable : processVariables) {
							mergedVariables.add(variable);
							separatedVariables.add(variable);
						}
					}
				}
			}
		}
	}
	
	/**
	 * A decision table is in scope when at least one activity that references it, according to the
	 * id-to-activities map, is in scope. Example: table 7 is referenced by [t1, t2] and the scope
	 * holds t2, so 7 is added. If the map has no entry for a table, that table is left out.
	 */
	protected void collectDecisionTablesScopeData(List<DecisionTableScopeRepresentation> candidateDecisionTables,
			Map<Long, List<String>> activityIdsByDecisionTableIdMap, Set<String> activityIdsInScope,
			Set<Long> decisionTables) {
		if (candidateDecisionTables != null) {
			for (DecisionTableScopeRepresentation candidateDecisionTable : candidateDecisionTables) {
				// Skips tables already collected, for example by an earlier parent, so they are
				// not checked again.
				if (decisionTables.contains(candidateDecisionTable.getId())) {
					continue;
				}
				
				boolean decisionTableInScope = false;
				List<String> activityIdsWithDecisionTable = activityIdsByDecisionTableIdMap.get(candidateDecisionTable.getId());
				if (activityIdsWithDecisionTable != null) {
					for (String activityIdWithDecisionTable : activityIdsWithDecisionTable) {
						if (activityIdsInScope.contains(activityIdWithDecisionTable)) {
							decisionTableInScope = true;
							break;
						}
					}
				}
				
				if (decisionTableInScope) {
					decisionTables.add(candidateDecisionTable.getId());
				}
				
			}
		}
	}
	
	@Override
	public ProcessScope getCurrentProcessScope() {
		return currentProcessScope;
	}
	
	@Override
	public boolean hasForm(Long modelId) {
		// Matches a form found either at the current level or in any parent.
		return currentForms.contains(modelId) || parentForms.contains(modelId);
	}
	
	@Override
	public boolean hasFormField(String fieldId) {
		// True when at least one field with this id is in scope, read-only fields included.
		List<FormFieldRepresentation> fields = retrieveFormFields(fieldId);
		return fields != null && fields.size () > 0;
	}
	
	@Override
	public boolean hasFormOutcome(Long formId, String outcomeName) {
		// False on a null outcome name, on a form that is out of scope, or on a form whose
		// definition the data provider does not return. Otherwise the outcome names are compared
		// exactly.
		if (outcomeName == null) {
			return false;
		}
		
		if (!hasForm(formId)) {
			return false;
		}
		
		FormDefinitionRepresentation form = getFormDefinition(formId);
		if (form == null) {
			return false;
		}
		
		List<FormOutcomeRepresentation> outcomes = form.getOutcomes();
		if (outcomes != null) {
			for (FormOutcomeRepresentation outcome : outcomes) {
				if (outcomeName.equals(outcome.getName())) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	@Override
	public Map<String, Long> getCurrentFormActivities() {
		// Only the current process's in-scope activities are passed in, so activities in parent
		// processes are not included.
		return currentProcessScope.getCurrentFormIdsByActivityIds(currentActivityIdsInScope);
	}
	
	@Override
	public FormDefinitionRepresentation getFormDefinition(Long formId) {
		// The definition is fetched from the data provider without any scope check. Callers
		// wanting a scope check use hasForm.
		return processScopeDataProvider.getFormDefinition(formId);
	}
	
	@Override
	public List<FormFieldRepresentation> retrieveFormFields(String id) {
		return retrieveFormFields(id, false);
	}
	
	@Override
	public List<FormFieldRepresentation> retrieveFormFields(String id, boolean skipReadonlyFields) { 
    	// Current fields are added before parent fields, and matching is on field id. With
    	// skipReadonlyFields set, display-only fields are dropped. The result is never null: it is
    	// empty when nothing matches, and it can hold several fields sharing the id from different
    	// forms.
    	List<FormFieldRepresentation> responseFields = new ArrayList<FormFieldRepresentation>();
    	for (FormFieldRepresentation formField : currentFormFields) {
    		if (id.equals(formField.getId())) {
    			if (!skipReadonlyFields || !formField.isDisplayOnly()) {
    				responseFields.add(formField);
    			}
    		}
    	}
    	for (FormFieldRepresentation formField : parentFormFields) {
    		if (id.equals(formField.getId())) {
    			if (!skipReadonlyFields || !formField.isDisplayOnly()) {
    				responseFields.add(formField);
    			}
    		}
    	}
    	return responseFields;
    }
	
	@Override
	public boolean hasVariable(String variableName) {
		return retrieveVariable(variableName) != null;
	}
	
	@Override
	public VariableScopeRepresentation retrieveVariable(String name) {
		return retrieveVariable(name, currentVariables, parentVariables);
	}
	
	/**
	 * Returns the first variable whose process variable name equals the given name, searching
	 * current variables before parent variables, so a current variable hides a parent variable of
	 * the same name. Returns null when none match. The name must not be null, since equals is
	 * called on it.
	 */
	protected VariableScopeRepresentation retrieveVariable(String name, List<VariableScopeRepresentation> currentVariablesList, List<VariableScopeRepresentation> parentVariablesList) {
    	for (VariableScopeRepresentation variable : currentVariablesList) {
    		if (name.equals(variable.getProcessVariableName())) {
    			return variable;
    		}
    	}
    	
    	for (VariableScopeRepresentation variable : parentVariablesList) {
    		if (name.equals(variable.getProcessVariableName())) {
    			return variable;
    		}
    	}
    	return null;
    }
	
	@Override
	public boolean hasDecisionTable(Long modelId) {
		// Matches a decision table found either at the current level or in any parent.
		return currentDecisionTables.contains(modelId) || parentDecisionTables.contains(modelId);
	}
	
	@Override
	public Map<String, Long> getCurrentDecisionTableActivities() {
		return currentProcessScope.getCurrentDecisionTableIdsByActivityIds(currentActivityIdsInScope);
	}
	
	@Override
	public DecisionTableDefinitionRepresentation getDecisionTableDefinition(Long decisionTableId) {
		return processScopeDataProvider.getDecisionTableDefinition(decisionTableId);
	}
	
	@Override
	public List<Model> getDecisionTableModels() {
		// Unlike hasDecisionTable, this covers every decision table of the current process,
		// whether or not its activity is in scope, and skips parent processes. Each table's model
		// is loaded through the data provider, one call per table.
		List<Model> subProcessModels = new LinkedList<Model>();
		List<DecisionTableScopeRepresentation> allDecisionTableScopes = currentProcessScope.getDecisionTables();
		if (allDecisionTableScopes != null) {
			for (DecisionTableScopeRepresentation decisionTableScope : allDecisionTableScopes) {
				subProcessModels.add(processScopeDataProvider.getModel(decisionTableScope.getId()));
			}
		}
		return subProcessModels;
	}
	
	@Override
	public Map<String, Long> getCurrentCollapsedSubProcessActivities() {
		return getCurrentCollapsedSubProcessActivities(false);
	}
	
	@Override
	public Map<String, Long> getCurrentCollapsedSubProcessActivities(boolean allowRecursion) {
		// With allowRecursion true, the scope's map is returned unchanged. Otherwise an activity
		// is dropped when its sub process model id is the current process or any parent. Example:
		// for the chain A → B with B current, an activity pointing to A is dropped and one
		// pointing to C is kept. Entries with null ids are also dropped.
		Map<String, Long> scopedActivitySubProcesses = currentProcessScope.getCurrentCollapsedSubProcessIdsByActivityIds(currentActivityIdsInScope);
		if (allowRecursion) {
			return scopedActivitySubProcesses;
		}
		
		Map<String, Long> nonRecursivescopedActivitySubProcesses = new HashMap<String, Long>();
		if (scopedActivitySubProcesses != null) {
			for (String activityId : scopedActivitySubProcesses.keySet()) {
				boolean isSubProcessRecursive = false;
				
				Long subProcessModelId = scopedActivitySubProcesses.get(activityId);
				if (subProcessModelId != null) {
					isSubProcessRecursive = subProcessModelId.equals(currentProcessScope.getModelId());
					if (!isSubProcessRecursive && this.parentProcessScopes != null) {
						for (ProcessScope parentProcessScope : parentProcessScopes) {
							if (subProcessModelId.equals(parentProcessScope.getModelId())) {
								isSubProcessRecursive = true;
								break;
							}
						}
					}
					
					if (!isSubProcessRecursive) {
						nonRecursivescopedActivitySubProcesses.put(activityId, subProcessModelId);
					}
				}
			}
		}
		
		return nonRecursivescopedActivitySubProcesses;
	}
	
	@Override
	public ProcessScopeState newStateFromActivity(String activityId) {
		// Keeps every model id and every parent activity id and replaces only the last activity.
		// Example: [(A,a1),(B,b1)] with b2 becomes [(A,a1),(B,b2)].
		List<ProcessScopeIdentifierRepresentation> newProcessScopeIdentifiers = new LinkedList<ProcessScopeIdentifierRepresentation>();
		for (int i=0; i<processScopeIdentifiers.size(); i++) {
			ProcessScopeIdentifierRepresentation processScopeIdentifier = processScopeIdentifiers.get(i);
			Long processModelId = processScopeIdentifier.getProcessModelId();
			
			String processActivityId = (i==processScopeIdentifiers.size() -1) ? activityId : processScopeIdentifier.getProcessActivityId();
			
			newProcessScopeIdentifiers.add(new ProcessScopeIdentifierRepresentation(processModelId, processActivityId));
		}
		return new ProcessScopeStateImpl(processScopeRuntime, newProcessScopeIdentifiers); 
	}
	
	@Override
	public ProcessScopeState newStateFromCollapsedSubProcessActivity(String activityId) {
		// Copy all IDs with correct activity IDs
		List<ProcessScopeIdentifierRepresentation> newProcessScopeIdentifiers = new LinkedList<ProcessScopeIdentifierRepresentation>();
		for (int i=0; i<processScopeIdentifiers.size(); i++) {
			ProcessScopeIdentifierRepresentation processScopeIdentifier = processScopeIdentifiers.get(i);
			Long processModelId = processScopeIdentifier.getProcessModelId();
			
			String processActivityId = (i==processScopeIdentifiers.size() -1) ? activityId : processScopeIdentifier.getProcessActivityId();
			
			newProcessScopeIdentifiers.add(new ProcessScopeIdentifierRepresentation(processModelId, processActivityId));
		}
		
		// Figure out collapsed sub process
		Set<String> activitiesInScope = new HashSet<String>();
		activitiesInScope.add(activityId);
		// The lookup passes only the given activity, so the result lists the sub processes
		// referenced by that one activity, and only if the current scope places it in the set it
		// returns.
		Map<String, Long> subProcesses = currentProcessScope.getCurrentCollapsedSubProcessIdsByActivityIds(activitiesInScope);
		// Exactly one sub process model must be found. Zero or several cause an
		// InternalServerErrorException whose message names which case occurred.
		if (subProcesses.size() == 1) {
			Long subProcessModelId = subProcesses.values().iterator().next();
			// The new last entry has a null activity id, so the new state resolves the sub process
			// scope with getActivityIdsScope(null). The old current process becomes a parent
			// scoped at the given activity. Example: [(A,a1)] with s1 pointing to C becomes
			// [(A,s1),(C,null)].
			newProcessScopeIdentifiers.add(new ProcessScopeIdentifierRepresentation(subProcessModelId, null));
		} else {
			String message = "Could not navigate to sub process activity " + activityId + " in process " + currentProcessScope.getModelId();
			if (subProcesses.size() == 0) {
				message += " since no process model was found.";
			} else {
				message += " since multiple process models were found.";
			}
			throw new InternalServerErrorException(message);
		}
		
		return new ProcessScopeStateImpl(processScopeRuntime, newProcessScopeIdentifiers); 
	}

	@Override
	public JsonNode getModelAsJsonNode(String json) throws IOException {
		// Parsing is delegated to the data provider with the flag set to true, and any IOException
		// it raises is passed on to the caller.
		return processScopeDataProvider.getJsonNode(json, true);
	}
}
