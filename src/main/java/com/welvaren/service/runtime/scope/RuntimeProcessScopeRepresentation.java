/*
 * Accumulates, for one BPMN model, what is visible at each activity: forms and decision tables
 * together with the activities that use them, and per-activity lists of response, execution,
 * metadata, custom stencil, field-mapping and entity variables. The add methods merge into these
 * maps and skip entries whose identifying name or id matches one already stored. The getters hand
 * back the live collections. getActivityIdsInScope walks the model backwards from an activity
 * through incoming flows and enclosing subprocesses, and that set is what the two
 * getCurrent...ByActivityIds methods filter against; it reads bpmnModel directly, so setBpmnModel
 * must come first.
 */
package com.welvaren.service.runtime.scope;

import com.welvaren.model.editor.scope.DecisionTableScopeRepresentation;
import com.welvaren.model.editor.scope.EntityVariableScopeRepresentation;
import com.welvaren.model.editor.scope.FormScopeRepresentation;
import com.welvaren.model.editor.scope.VariableScopeRepresentation;
import com.welvaren.model.editor.stencil.StencilInfoDefinition;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.SubProcess;
import org.apache.commons.collections.CollectionUtils;

public class RuntimeProcessScopeRepresentation {

	protected BpmnModel bpmnModel;
	protected StencilInfoDefinition stencilSetInfo;
	protected List<FormScopeRepresentation> forms = new LinkedList<FormScopeRepresentation>();
	/**
	 * Maps a form id to the activity ids that use it; each list holds a given activity at most
	 * once.
	 */
	protected Map<Long, List<String>> activityIdsByFormIdMap = new HashMap<Long, List<String>>();
	/**
	 * Each variable map is keyed by activity id, and its lists are merged by addVariables,
	 * addMappings or storeEntityVariables.
	 */
	protected Map<String, List<VariableScopeRepresentation>> responseVariablesMap = new HashMap<String, List<VariableScopeRepresentation>>();
	protected Map<String, List<VariableScopeRepresentation>> executionVariablesMap = new HashMap<String, List<VariableScopeRepresentation>>();
	protected Map<String, List<VariableScopeRepresentation>> metadataVariablesMap = new HashMap<String, List<VariableScopeRepresentation>>();
    protected Map<String, List<VariableScopeRepresentation>> customStencilVariablesMap = new HashMap<String, List<VariableScopeRepresentation>>();
	protected Map<String, List<VariableScopeRepresentation>> fieldToVariableMappingsMap = new HashMap<String, List<VariableScopeRepresentation>>();
	protected Map<String, List<EntityVariableScopeRepresentation>> entityVariablesMap = new HashMap<String, List<EntityVariableScopeRepresentation>>();
	protected List<DecisionTableScopeRepresentation> decisionTables = new LinkedList<DecisionTableScopeRepresentation>();
	/**
	 * Maps a decision table key to its activity ids, maintained the same way as
	 * activityIdsByFormIdMap.
	 */
	protected Map<String, List<String>> activityIdsByDecisionTableKeyMap = new HashMap<String, List<String>>();
	
	public void setBpmnModel(BpmnModel bpmnModel) {
		this.bpmnModel = bpmnModel;
	}

	/**
	 * Jackson skips this getter, along with the stencil set info and the decision tables. Forms,
	 * the association maps and the variable maps are still serialized through their getters.
	 */
	@JsonIgnore
	public BpmnModel getBpmnModel() {
		return bpmnModel;
	}

	@JsonIgnore
	public StencilInfoDefinition getStencilSetInfo() {
		return stencilSetInfo;
	}
	
	public void setStencilSetInfo(StencilInfoDefinition stencilSetInfo) {
		this.stencilSetInfo = stencilSetInfo;
	}
	
	public List<FormScopeRepresentation> getForms() {
		return forms;
	}
    
    /**
     * Inverts activityIdsByFormIdMap for the given scope, keeping for each form only the first
     * listed activity found in the set. For example, {5:[a,b], 7:[c]} with scope {b,c} gives {b:5,
     * c:7}. If two forms list the same in-scope activity, the form iterated later wins, and
     * HashMap iteration order is unspecified.
     */
    public Map<String, Long> getCurrentFormIdsByActivityIds(Set<String> currentActivityIdsInScope) {
		
    	// A null scope is treated as empty, which yields an empty result.
    	if (currentActivityIdsInScope == null) {
    		currentActivityIdsInScope = new HashSet<String>();
    	}
    	Map<String, Long> activityIdFormsMap = new HashMap<String, Long>();
		if (activityIdsByFormIdMap != null) {
			for (Long formId : activityIdsByFormIdMap.keySet()) {
				
				List<String> activityIdsWithForms = activityIdsByFormIdMap.get(formId);
				if (activityIdsWithForms != null) {
					for (String activityId : activityIdsWithForms) {
						if (currentActivityIdsInScope.contains(activityId)) {
							activityIdFormsMap.put(activityId, formId);
							break;
						}
					}
				}
			}
		}
		return activityIdFormsMap;
    }
	
	/**
	 * Adds the form unless one with an equal non-null id is already listed; forms with a null id
	 * are always added. The list is recreated if the field is null.
	 */
	public void addForm(FormScopeRepresentation form) {
		if (forms != null) {
			boolean found = false;
			for (FormScopeRepresentation f : forms) {
				if (f.getId() != null && form.getId() != null && f.getId().equals(form.getId())) {
					found = true;
					break;
				}
			}
			if (!found) {
				forms.add(form);
			}
			
		} else {
			forms = new LinkedList<FormScopeRepresentation>();
			forms.add(form);
		}
	}
	
	public Map<Long, List<String>> getActivityIdsByFormIdMap() {
		return activityIdsByFormIdMap;
	}
	
	/**
	 * Creates the map and the per-form list on demand, then appends the activity id only if it is
	 * absent.
	 */
	public void associateFormWithActivity(Long formId, String activityId) {
		if (activityIdsByFormIdMap == null) {
			activityIdsByFormIdMap = new HashMap<Long, List<String>>();
		}
		
		List<String> activityIdsWithForm = activityIdsByFormIdMap.get(formId);
		if (activityIdsWithForm == null) {
			activityIdsWithForm = new LinkedList<String>();
			activityIdsByFormIdMap.put(formId, activityIdsWithForm);
		}
		
		// Only need to add it once since it just needs to be in the activity id scope set somewhere
		if (!activityIdsWithForm.contains(activityId)) {
			activityIdsWithForm.add(activityId);
		}
	}
	
	public Map<String, List<VariableScopeRepresentation>> getResponseVariables() {
		return responseVariablesMap;
	}
	
	/**
	 * A single non-null variable is wrapped in a fresh list, so this path never hands a caller's
	 * list to addVariables; a null variable is ignored.
	 */
	public void addResponseVariable(String activityId, VariableScopeRepresentation responseVariable) {
		if (responseVariable != null) {
		    LinkedList<VariableScopeRepresentation> responseVariables = new LinkedList<VariableScopeRepresentation>();
            responseVariables.add(responseVariable);
            addVariables(responseVariablesMap, activityId, responseVariables);
    	}
	}
	
	/**
	 * Unlike the single-variable form, the given list itself can become the stored list for the
	 * activity, and later merges then append to that caller-supplied list.
	 */
	public void addResponseVariables(String activityId, List<VariableScopeRepresentation> responseVariables) {
		addVariables(responseVariablesMap, activityId, responseVariables);
	}
	
	public Map<String, List<VariableScopeRepresentation>> getExecutionVariables() {
		return executionVariablesMap;
	}
	
	/**
	 * Same wrapping as addResponseVariable, into the execution variable map.
	 */
	public void addExecutionVariable(String activityId, VariableScopeRepresentation executionVariable) {
		if (executionVariable != null) {
		    LinkedList<VariableScopeRepresentation> executionVariables = new LinkedList<VariableScopeRepresentation>();
            executionVariables.add(executionVariable);
            addVariables(executionVariablesMap, activityId, executionVariables);
    	}
	}
	
	public void addExecutionVariables(String activityId, List<VariableScopeRepresentation> executionVariables) {
		addVariables(executionVariablesMap, activityId, executionVariables);
	}
	
	public Map<String, List<VariableScopeRepresentation>> getMetadataVariables() {
		return metadataVariablesMap;
	}
	
	/**
	 * Same wrapping as addResponseVariable, into the metadata variable map.
	 */
	public void addMetadataVariable(String activityId, VariableScopeRepresentation metadataVariable) {
		if (metadataVariable != null) {
		    LinkedList<VariableScopeRepresentation> metadataVariables = new LinkedList<VariableScopeRepresentation>();
            metadataVariables.add(metadataVariable);
            addVariables(metadataVariablesMap, activityId, metadataVariables);
    	}
	}
	
	public void addMetadataVariables(String activityId, List<VariableScopeRepresentation> metadataVariables) {
		addVariables(metadataVariablesMap, activityId, metadataVariables);
	}
	
    public Map<String, List<VariableScopeRepresentation>> getCustomStencilVariables() {
        return customStencilVariablesMap;
    }
    
    /**
     * Same wrapping as addResponseVariable, into the custom stencil variable map.
     */
    public void addCustomStencilVariable(String activityId, VariableScopeRepresentation customStencilVariable) {
        if (customStencilVariable != null) {
            LinkedList<VariableScopeRepresentation> customStencilVariables = new LinkedList<VariableScopeRepresentation>();
            customStencilVariables.add(customStencilVariable);
            addVariables(customStencilVariablesMap, activityId, customStencilVariables);
        }
    }
    
    public void addCustomStencilVariables(String activityId, List<VariableScopeRepresentation> customStencilVariables) {
        addVariables(customStencilVariablesMap, activityId, customStencilVariables);
    }
    
    /**
     * Merges variables into the activity's list. If the activity has no list yet, the given list
     * is stored as is, duplicates included. Otherwise each variable is appended unless one with an
     * equal non-null processVariableName is already present, and variables with a null name are
     * always appended. For example, existing [x, y] merged with [y, z] gives [x, y, z].
     */
    protected void addVariables(Map<String, List<VariableScopeRepresentation>> variablesMap, String activityId, List<VariableScopeRepresentation> variables) { 
		if (variables != null) {

			List<VariableScopeRepresentation> variablesByActivity = variablesMap.get(activityId);
			
			if (variablesByActivity == null) {
				variablesMap.put(activityId, variables);
			} else if (variables.size() > 0){
				for (VariableScopeRepresentation variable : variables) {
					boolean found = false;
					for (VariableScopeRepresentation existingVariable : variablesByActivity) {
						if (existingVariable.getProcessVariableName() != null && variable.getProcessVariableName() != null &&
								existingVariable.getProcessVariableName().equals(variable.getProcessVariableName())) {
							found = true;
							break;
						}
					}
					if (!found) {
						variablesByActivity.add(variable);
					}
				}
			}
		}
	}
    
    public Map<String, List<VariableScopeRepresentation>> getFieldToVariableMappings() {
		return fieldToVariableMappingsMap;
	}
	
    /**
     * Wraps a single non-null mapping in a fresh list for addMappings; a null mapping is ignored.
     */
    public void addFieldToVariableMapping(String activityId, VariableScopeRepresentation mapping) {
		if (mapping != null) {
		    LinkedList<VariableScopeRepresentation> mappings = new LinkedList<VariableScopeRepresentation>();
            mappings.add(mapping);
            addMappings(fieldToVariableMappingsMap, activityId, mappings);
    	}
	}
	
    public void addFieldToVariableMappings(String activityId, List<VariableScopeRepresentation> mappings) {
		addMappings(fieldToVariableMappingsMap, activityId, mappings);
	}
	
    /**
     * Uses the same merge as addVariables, but duplicates are judged by mappedVariableName: of two
     * mappings with an equal non-null mappedVariableName, only the first is kept.
     */
    protected void addMappings(Map<String, List<VariableScopeRepresentation>> mappingsMap, String activityId, List<VariableScopeRepresentation> mappings) { 
		if (mappings != null) {

			List<VariableScopeRepresentation> mappingsByActivity = mappingsMap.get(activityId);
			
			if (mappingsByActivity == null) {
				mappingsMap.put(activityId, mappings);
			} else if (mappings.size() > 0){
				for (VariableScopeRepresentation mapping : mappings) {
					boolean found = false;
					for (VariableScopeRepresentation existingMapping : mappingsByActivity) {
						if (existingMapping.getMappedVariableName() != null && mapping.getMappedVariableName() != null &&
								existingMapping.getMappedVariableName().equals(mapping.getMappedVariableName())) {
							found = true;
							break;
						}
					}
					if (!found) {
						mappingsByActivity.add(mapping);
					}
				}
			}
		}
	}
    
    public Map<String, List<EntityVariableScopeRepresentation>> getEntityVariables() {
        return entityVariablesMap;
    }
    
    /**
     * Wraps a single non-null entity variable in a fresh list before storing it; a null one is
     * ignored.
     */
    public void addEntityVariable(String activityId, EntityVariableScopeRepresentation variable) { 
        if (variable != null) {
            LinkedList<EntityVariableScopeRepresentation> variables = new LinkedList<EntityVariableScopeRepresentation>();
            variables.add(variable);
            storeEntityVariables(entityVariablesMap, activityId, variables);
        }
    }

    public void addEntityVariables(String activityId, List<EntityVariableScopeRepresentation> variables) { 
        storeEntityVariables(entityVariablesMap, activityId, variables);
    }
    
    /**
     * Same merge again for entity variables, also deduplicated on a non-null mappedVariableName.
     */
    protected void storeEntityVariables(Map<String, List<EntityVariableScopeRepresentation>> variablesMap, String activityId, 
            List<EntityVariableScopeRepresentation> variables) { 
        if (variables != null) {

            List<EntityVariableScopeRepresentation> variablesByActivity = variablesMap.get(activityId);
            
            if (variablesByActivity == null) {
                variablesMap.put(activityId, variables);
            } else if (variables.size() > 0){
                for (EntityVariableScopeRepresentation variable : variables) {
                    boolean found = false;
                    for (EntityVariableScopeRepresentation existingVariable : variablesByActivity) {
                        if (existingVariable.getMappedVariableName() != null && variable.getMappedVariableName() != null &&
                                existingVariable.getMappedVariableName().equals(variable.getMappedVariableName())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        variablesByActivity.add(variable);
                    }
                }
            }
        }
    }

    /**
     * Left out of JSON output, while getActivityIdsByDecisionTableKeyMap is still serialized.
     */
    @JsonIgnore
	public List<DecisionTableScopeRepresentation> getDecisionTables() {
		return decisionTables;
	}
	
	/**
	 * Deduplicates by id in the same way as addForm, so a table with a null id is always added.
	 */
	public void addDecisionTable(DecisionTableScopeRepresentation decisionTable) {
		if (decisionTables != null) {
			boolean found = false;
			for (DecisionTableScopeRepresentation dt : decisionTables) {
				if (dt.getId() != null && decisionTable.getId() != null && dt.getId().equals(decisionTable.getId())) {
					found = true;
					break;
				}
			}
			if (!found) {
				decisionTables.add(decisionTable);
			}
			
		} else {
			decisionTables = new LinkedList<DecisionTableScopeRepresentation>();
			decisionTables.add(decisionTable);
		}
	}
	
    public Map<String, List<String>> getActivityIdsByDecisionTableKeyMap() {
		return activityIdsByDecisionTableKeyMap;
	}
	
	/**
	 * Mirrors associateFormWithActivity, keyed by decision table key.
	 */
	public void associateDecisionTableWithActivity(String decisionTableKey, String activityId) {
		if (activityIdsByDecisionTableKeyMap == null) {
			activityIdsByDecisionTableKeyMap = new HashMap<String, List<String>>();
		}
		
		List<String> activityIdsWithDecisionTables = activityIdsByDecisionTableKeyMap.get(decisionTableKey);
		if (activityIdsWithDecisionTables == null) {
			activityIdsWithDecisionTables = new LinkedList<String>();
			activityIdsByDecisionTableKeyMap.put(decisionTableKey, activityIdsWithDecisionTables);
		}
		
		// Only need to add it once since it just needs to be in the activity id scope set somewhere
		if (!activityIdsWithDecisionTables.contains(activityId)) {
			activityIdsWithDecisionTables.add(activityId);
		}
	}
	
	/**
	 * Performs the same inversion as getCurrentFormIdsByActivityIds, mapping each in-scope
	 * activity to one decision table key under the same first-match and overwrite rules.
	 */
	public Map<String, String> getCurrentDecisionTableIdsByActivityIds(Set<String> currentActivityIdsInScope) {
		
    	if (currentActivityIdsInScope == null) {
    		currentActivityIdsInScope = new HashSet<String>();
    	}
    	Map<String, String> activityIdDecisionTablesMap = new HashMap<String, String>();
		if (activityIdsByDecisionTableKeyMap != null) {
			for (String decisionTableKey : activityIdsByDecisionTableKeyMap.keySet()) {
				
				List<String> activityIdsWithDecisionTables = activityIdsByDecisionTableKeyMap.get(decisionTableKey);
				if (activityIdsWithDecisionTables != null) {
					for (String activityId : activityIdsWithDecisionTables) {
						if (currentActivityIdsInScope.contains(activityId)) {
							activityIdDecisionTablesMap.put(activityId, decisionTableKey);
							break;
						}
					}
				}
			}
		}
		return activityIdDecisionTablesMap;
    }

	/**
	 * Collects the activity itself plus every flow node reachable backwards from it. The id is
	 * looked up in each process of the model with the second argument true, and the first process
	 * that has it is used; an id found in no process gives an empty set. For example, with process
	 * A -> S, where subprocess S contains s1 -> T, the result for T is {T, s1, S, A}.
	 */
	public Set<String> getActivityIdsInScope(String activityId) {
		
		Set<String> activityIds = new HashSet<String>();
		FlowElement foundElement = null;
		org.activiti.bpmn.model.Process foundProcess = null;
		for (org.activiti.bpmn.model.Process process : bpmnModel.getProcesses()) {
			foundElement = process.getFlowElement(activityId, true);
			if (foundElement != null) {
				foundProcess = process;
				break;
			}
		}
		
		if (foundElement != null) {
			activityIds.add(activityId);
			// Computed once and passed down, so a start event reached at any depth can be matched
			// to its enclosing subprocess.
			List<SubProcess> subProcessList = foundProcess.findFlowElementsOfType(SubProcess.class, true);
			if (foundElement instanceof FlowNode) {
				FlowNode flowNode = (FlowNode) foundElement;
				loopThroughIncomingFlowNodes(flowNode, activityIds, foundProcess, subProcessList);
			
			} else if (foundElement instanceof SequenceFlow) {
				SequenceFlow flow = (SequenceFlow) foundElement;
				
				if (flow.getSourceRef() != null) {
					FlowElement incomingElement = foundProcess.getFlowElement(flow.getSourceRef(), true);
					if (incomingElement != null && (incomingElement instanceof FlowNode)) {
						activityIds.add(incomingElement.getId());
						FlowNode flowNode = (FlowNode) incomingElement;
						loopThroughIncomingFlowNodes(flowNode, activityIds, foundProcess, subProcessList);
					}
				}
			}
		}
		return activityIds;
	}
	
	protected void loopThroughIncomingFlowNodes(FlowNode flowNode, Set<String> activityIds, 
			org.activiti.bpmn.model.Process process, List<SubProcess> subProcessList) {
		
		// Depth-first walk over incoming flows. A source already in the set is skipped, which ends
		// recursion on cycles and shared predecessors; sources that are not found, or are not flow
		// nodes, are not added.
		if (CollectionUtils.isNotEmpty(flowNode.getIncomingFlows())) {
			for (SequenceFlow incomingFlow : flowNode.getIncomingFlows()) {
			
				if (incomingFlow.getSourceRef() != null && !activityIds.contains(incomingFlow.getSourceRef())) {
					FlowElement incomingElement = process.getFlowElement(incomingFlow.getSourceRef(), true);
					
					if (incomingElement != null && (incomingElement instanceof FlowNode)) {
						activityIds.add(incomingElement.getId());
						FlowNode incomingFlowNode = (FlowNode) incomingElement;
						loopThroughIncomingFlowNodes(incomingFlowNode, activityIds, process, subProcessList);
					}
				}
			}
			
		} else if (flowNode instanceof StartEvent) {
			
			// Start Event has no incoming flows which means we may be inside of an event subprocess
			// or within a Subprocess. Continue from the first subprocess not yet in scope that contains this start event.
			for (SubProcess subProcess : subProcessList) {
				if (!activityIds.contains(subProcess.getId()) && subProcess.getFlowElement(flowNode.getId()) != null) {
					
					// The subprocess id is added before recursing so it cannot be chosen again,
					// and the break means at most one subprocess is followed per start event. The
					// walk then continues from the subprocess's own incoming flows, where an outer
					// start event can repeat this step.
					activityIds.add(subProcess.getId());
					loopThroughIncomingFlowNodes(subProcess, activityIds, process, subProcessList);
					break;
				}
			}
		}
	}
}
