/*
 * Translates between process-side and form-side variable names using the "variablesMapping"
 * extension elements that a BPMN model attaches to its start event or to a task. Each mapping
 * element pairs a "mappedVariable" child, which is the form-side id, with an optional
 * "inProcessVariable" and/or "outProcessVariable" child that names the process variable. Mapping
 * in copies process values onto form names before a form is shown, and mapping out copies form
 * values onto process names when it is submitted. Mappings are read from the RepositoryService's
 * BpmnModel on each call, and values are resolved through getVariableValue, which also understands
 * "entity.attribute" paths.
 */
package com.welvaren.service.runtime;

import com.welvaren.domain.runtime.SubmittedForm;
import com.welvaren.model.editor.datamodel.DataModelAttributeRepresentation;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.form.FormVariableRepresentation;
import com.welvaren.repository.runtime.SavedFormRepository;
import com.welvaren.util.ISO8601Utils;
import com.welvaren.util.JSONUtil;
import com.welvaren.variable.VariableEntityWrapper;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.engine.HistoryService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.history.HistoricVariableInstance;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Dependencies are field-injected, so an instance created with new outside the Spring container
 * has every collaborator null.
 */
@Service
public class VariablesMappingService {
	
	@Autowired
	protected RuntimeService runtimeService;
	
	@Autowired
	protected HistoryService historyService;
	
	@Autowired
	protected RepositoryService repositoryService;
	
	@Autowired
	protected ObjectMapper objectMapper;
	
	@Autowired
	protected PermissionService permissionService;
	
    /**
     * Decides whether a task's form may be prefilled: once a saved form exists for the task and
     * form pair, mapping in is skipped.
     */
    @Autowired
    protected SavedFormRepository savedFormRepository;
    
	/**
	 * Applies the variables mapping OUT of the process start event to the variable map
	 * 
	 * @param processDefinition
	 * @param variables
	 */
	public void applyVariablesMappingOutForStartEvent(ProcessDefinition processDefinition, Map<String, Object> variables) {
		// The process definition key is used as the process id inside the model, and the lookup
		// yields an empty list rather than null when there is no mapping.
		List<ExtensionElement> variableMappingExtensionElement = this.getVariablesMappingForStartEvent(processDefinition.getId(), processDefinition.getKey());
		// Writes into the caller's map in place; nothing is returned.
		this.applyVariablesMappingOut(variables, variableMappingExtensionElement);
	}
	
	/**
	 * Applies variables mapping OUT on a task
	 * 
	 * @param task 
	 * @param variables
	 */
	public void applyVariablesMappingOutToTask(Task task, Map<String, Object> variables) {
		if (task != null && task.getProcessDefinitionId() != null) {
			List<ExtensionElement> variableMappingExtensionElement = this.getVariablesMapping(task.getProcessDefinitionId(), task.getTaskDefinitionKey());
			// A task without a process definition id has no BPMN model to read, so the variables
			// are left as they are.
			this.applyVariablesMappingOut(variables, variableMappingExtensionElement);
		}
	}
	
	/**
	 * Applies variables mapping OUT on a task
	 * 
	 * @param processDefinitionId 
	 * @param taskDefinitionKey
	 * @param variables
	 * @return a variable map with mappings applied
	 */
	public Map<String, Object> applyVariablesMappingOutToTask(String processDefinitionId, String taskDefinitionKey, Map<String, Object> variables) {
		// The caller's map is not modified; values are shared with it because the copy is shallow.
		Map<String, Object> variablesShallowCopy = new HashMap<>();
		variablesShallowCopy.putAll(variables);
		// A null process definition id or task key skips mapping and returns an unchanged copy.
		if (processDefinitionId != null && taskDefinitionKey != null) {
			List<ExtensionElement> variableMappingExtensionElement = this.getVariablesMapping(processDefinitionId, taskDefinitionKey);
			this.applyVariablesMappingOut(variablesShallowCopy, variableMappingExtensionElement);
		}
		return variablesShallowCopy;
	}
	
	/**
	 * For each mapping that has an outProcessVariable, reads the value under the mappedVariable
	 * name (or entity path) from the same map and stores it under the out name; both keys remain.
	 * For example, mappedVariable "amount" with outProcessVariable "orderTotal" turns {amount=5}
	 * into {amount=5, orderTotal=5}. Reads and writes share one map, so a mapping can read a value
	 * written by an earlier mapping in the list.
	 */
	protected void applyVariablesMappingOut(Map<String, Object> variables, List<ExtensionElement> variableMappingExtensionElement) {
		if (this.isVariableMappingDefinedForThisTask(variableMappingExtensionElement)) {
			for (ExtensionElement currentExtensionElement : variableMappingExtensionElement) {
				Map<String, List<ExtensionElement>> child = currentExtensionElement.getChildElements();
				if (child.get("outProcessVariable") != null && !child.get("outProcessVariable").isEmpty()) {
					// Only the first outProcessVariable child is used; any further children are
					// ignored.
					String outProcessVariable = child.get("outProcessVariable").get(0).getElementText();
					if (outProcessVariable != null) {
						List<ExtensionElement> variableMappedExtensionElement = child.get("mappedVariable");
						if (!variableMappedExtensionElement.isEmpty()) {
							String variableMapped = variableMappedExtensionElement.get(0).getElementText();
							// When the mapped name has no value in the map, null is stored under
							// the out name.
							Object variableValue = this.getVariableValue(variableMapped, variables);
							variables.put(outProcessVariable, variableValue);
						}
					}
				}
			}
		}
	
	}
	
	/**
	 * Apply variables mapping IN to a variable map
	 * 
	 * @param processDefinitionId
	 * @param taskDefinitionKey
	 * @param variables
	 * @return a variable map with mappings applied
	 */
	public Map<String, Object> applyVariablesMappingInToTask(String processDefinitionId, String taskDefinitionKey, Map<String, Object> variables) {
		// Values are read from the original map while renames happen on the copy, so one mapping's
		// rename never hides a value from a later mapping.
		Map<String, Object> variablesShallowCopy = new HashMap<>();
		variablesShallowCopy.putAll(variables);
		if (processDefinitionId != null && taskDefinitionKey != null) {
			List<ExtensionElement> variableMappingExtensionElement = this.getVariablesMapping(processDefinitionId, taskDefinitionKey);
			if (this.isVariableMappingDefinedForThisTask(variableMappingExtensionElement)) {
				for (ExtensionElement currentExtensionElement : variableMappingExtensionElement) {
					Map<String, List<ExtensionElement>> child = currentExtensionElement.getChildElements();
					if (child.get("inProcessVariable") != null && !child.get("inProcessVariable").isEmpty()) {
						String inProcessVariable = child.get("inProcessVariable").get(0).getElementText();
						if (inProcessVariable != null) {
							List<ExtensionElement> variableMappedExtensionElement = child.get("mappedVariable");
							if (!variableMappedExtensionElement.isEmpty()) {
								String variableMapped = variableMappedExtensionElement.get(0).getElementText();
								Object variableValue = this.getVariableValue(inProcessVariable, variables);
								// Renames rather than copies: the process name is dropped and the
								// value appears under the form name. For example,
								// inProcessVariable "customerName" with mappedVariable "name"
								// turns {customerName="Ann"} into {name="Ann"}. An absent process
								// variable still yields name=null.
								variablesShallowCopy.remove(inProcessVariable);
								variablesShallowCopy.put(variableMapped, variableValue);
							}
						}
					}
				} 
			}		
		}
		return variablesShallowCopy;
	}
	
	/**
	 * Applies variables mapping IN to the form fields and variables if no saved form exists for this task and a variable mapping is defined
	 * 
	 * @param task
	 * @param formDefinition
	 */
	public void applyVariablesMappingInToTask(HistoricTaskInstance task, FormDefinitionRepresentation formDefinition) {
		if (task != null && task.getProcessDefinitionId() != null) {
			List<ExtensionElement> variableMappingExtensionElement = this.getVariablesMapping(task.getProcessDefinitionId(), task.getTaskDefinitionKey());
			// The count is per task id and form id; any saved form for that pair leaves the
			// definition exactly as stored.
			long savedFormsCount = savedFormRepository.countByTaskIdAndFormId(task.getId(), formDefinition.getId());
			if (savedFormsCount == 0L) {
				if (this.isVariableMappingDefinedForThisTask(variableMappingExtensionElement)) {
					List<FormFieldRepresentation> fields = formDefinition.listAllFields();
					for (FormFieldRepresentation formField : fields) {
						// Fields that already carry a value keep it, whereas form variables below
						// are overwritten whenever they are mapped.
						if (formField.getValue() == null) {
							this.overwriteFormVariableValueWithProcessVariableValue(formField, variableMappingExtensionElement, task);
						}
					}
					for (FormVariableRepresentation formVariable : formDefinition.getVariables()) {
						this.overwriteFormVariableValueWithProcessVariableValue(formVariable, variableMappingExtensionElement, task);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the variable id that a form field of a completed task is mapped out to
	 * 
	 * @param submittedForm
	 * @param fieldId
	 * @param taskHistory
	 * @return variable id mapped to the variable id of a form field
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
    public String getVariableMappingOutToForFormFieldOfCompletedTask(SubmittedForm submittedForm, String fieldId, 
    		HistoricTaskInstance taskHistory) throws JsonParseException, JsonMappingException, IOException {
    	// When no flow element in the model has a mapping, the field id is returned as-is without
    	// a per-task lookup.
    	if (fieldId == null || !this.isVariableMappingDefinedForThisProcess(taskHistory.getProcessDefinitionId())) {
    		return fieldId;
    	} 
   		return this.getVariablesMappingOutForFormField(taskHistory.getProcessDefinitionId(), taskHistory.getTaskDefinitionKey(), fieldId);
    }
    
	/**
	 * Walks the flow elements of every process in the model and stops at the first one that has a
	 * "variablesMapping" key. A key holding an empty list still counts as defined.
	 */
	protected boolean isVariableMappingDefinedForThisProcess(String processDefinitionId) {
		BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId);
		List<org.activiti.bpmn.model.Process> process = bpmnModel.getProcesses();
		for (org.activiti.bpmn.model.Process proces : process) {
			Collection<FlowElement> flowElements = proces.getFlowElements();
			for (FlowElement flowElement : flowElements) {
				Map<String, List<ExtensionElement>> extensionElements = flowElement.getExtensionElements();
				if (extensionElements.get("variablesMapping") != null) {
					return true;
				}
			}
	    }
		return false;
	}    
    
	/**
	 * Get the variable-mapping-out definition associated on a task in the process definition
	 * 
	 * @param processDefinitionId
	 * @param taskDefinitionKey
	 * @param fieldId
	 * @return the mapped out variable id, or the field id when no mapping applies
	 */
	public String getVariablesMappingOutForFormField(String processDefinitionId, String taskDefinitionKey, String fieldId) {
		if( processDefinitionId != null) {
			List<ExtensionElement> variableMappingExtensionElement = this.getVariablesMapping(processDefinitionId, taskDefinitionKey);
			if (this.isVariableMappingDefinedForThisTask(variableMappingExtensionElement)) { 
				// outVariablesMapping falls back to the given id when no mapping names it, so the
				// result is the field id itself for unmapped fields.
				fieldId = this.outVariablesMapping(variableMappingExtensionElement, fieldId);
			}
		}
		return fieldId;
	}
	
	/**
	 * Returns the variable-mapping-in definition for a form field id
	 * 
	 * @param processDefinitionId
	 * @param taskDefinitionKey
	 * @param fieldId
	 * @return the mapped in variable id, or the field id when no mapping applies
	 */
	public String getVariablesMappingInForFormField(String processDefinitionId, String taskDefinitionKey, String fieldId) {
		if( processDefinitionId != null) {
			List<ExtensionElement> variableMappingExtensionElement = this.getVariablesMapping(processDefinitionId, taskDefinitionKey);
			if (this.isVariableMappingDefinedForThisTask(variableMappingExtensionElement)) { 
				// Same fallback as the out direction: an unmatched id comes back unchanged.
				fieldId = this.inVariablesMapping(variableMappingExtensionElement, fieldId);
			}
		}
		return fieldId;
	}
	
	/**
	 * Null means no flow element was found or the element has no mappings, and empty means a
	 * mapping key with no entries; both count as no mapping.
	 */
	protected boolean isVariableMappingDefinedForThisTask(List<ExtensionElement> variableMappingExtensionElement) {
		return variableMappingExtensionElement != null && !variableMappingExtensionElement.isEmpty();
	}
	
	/**
	 * Returns the variable mapping extension element associated to the start event of the process
	 * 
	 * @param processDefinitionId
	 * @param processDefinitionKey
	 * @return the variable mapping elements, or an empty list when none are defined
	 */
	public List<ExtensionElement> getVariablesMappingForStartEvent(String processDefinitionId, String processDefinitionKey) {
		BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId);
		org.activiti.bpmn.model.Process process = bpmnModel.getProcessById(processDefinitionKey);
		// Only the first start event in the process's list is consulted; mappings on any other
		// start event are not seen.
		List<StartEvent> startEvents = process.findFlowElementsOfType(StartEvent.class);
		if (!startEvents.isEmpty()) {
			StartEvent startEvent = startEvents.get(0);
			Map<String, List<ExtensionElement>> extensionElements = startEvent.getExtensionElements();
			if (extensionElements.get("variablesMapping") != null) {
				return extensionElements.get("variablesMapping");
			}
		}
		return Collections.emptyList();
	}
	
	/**
	 * Returns the variable mapping extension element associated to the task 
	 * 
	 * @param processDefinitionId
	 * @param taskDefinitionKey
	 * @return the variable mapping elements, or null when the task is not found
	 */
	public List<ExtensionElement> getVariablesMapping(String processDefinitionId, String taskDefinitionKey) {
		// The flow element is looked up by id across the model. The result is null both when the
		// element is missing and when it has no "variablesMapping" key, which is why callers check
		// it with isVariableMappingDefinedForThisTask.
		BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId);
		FlowElement flowElement = bpmnModel.getFlowElement(taskDefinitionKey);
		if (flowElement != null) {
			Map<String, List<ExtensionElement>> extensionElements = flowElement.getExtensionElements();
			return extensionElements.get("variablesMapping");   
		}
		return null;
	}
	
	/**
	 * Replaces the form variable value with the process variable value if the form variable is mapped in
	 * 
	 * @param formVariable
	 * @param variableMappingExtensionElement
	 * @param task
	 */
    protected void overwriteFormVariableValueWithProcessVariableValue(FormVariableRepresentation formVariable, List<ExtensionElement> variableMappingExtensionElement, HistoricTaskInstance task) {
		String name = formVariable.getName();
		// Finds the process variable feeding this form variable; an unchanged name means it is not
		// mapped in, and then nothing is overwritten.
		String inVariableName = this.inVariablesMapping(variableMappingExtensionElement, name);
		if(this.isVariableMapped(inVariableName, name)) {
			// For an ended task the historic value under the out name is preferred, since that is
			// what the task wrote on completion. For example, mappedVariable "amount" with in
			// "requested" and out "approved" shows the historic "approved" value, and only falls
			// back to "requested" when there is no out mapping.
			if (this.isCompletedTask(task)) {
				String outVariableName = this.outVariablesMapping(variableMappingExtensionElement, name);
				if (this.isVariableMapped(outVariableName, name)) {
					formVariable.setValue(this.getVariableValueFromHistoryService(outVariableName, task.getProcessInstanceId()));
				} else {
					formVariable.setValue(this.getVariableValueFromHistoryService(inVariableName, task.getProcessInstanceId()));
				}
			} else {
				// A running task reads the live process variables of its instance.
				Map<String, Object> processVariables = runtimeService.getVariables(task.getProcessInstanceId());
				if (this.isVariableMapped(inVariableName, name)) {
					formVariable.setValue(this.getVariableValue(inVariableName, processVariables));
				}	
			}
		}
	}
    
    protected void overwriteFormVariableValueWithProcessVariableValue(FormFieldRepresentation formField, List<ExtensionElement> variableMappingExtensionElement, HistoricTaskInstance task) {
    	String inVariableName = null;
		// A field with a "field" param takes its in mapping from the referenced field's id, which
		// arrives either as a FormFieldRepresentation or as a map with an "id" entry. If the
		// referenced field has no mapping its own id comes back, and because that differs from
		// this field's id it is still treated as mapped, so the referenced id is read as a process
		// variable.
		if (formField.getParams() != null && formField.getParams().containsKey("field")) {
			Object referencedField = formField.getParam("field");
			String referencedFieldId = null;
			if(referencedField instanceof FormFieldRepresentation) {
				referencedFieldId = ((FormFieldRepresentation)referencedField).getId();
	    	} else {
	    		referencedFieldId = (String)((Map<?,?>)referencedField).get("id");
	    	}
			inVariableName = this.inVariablesMapping(variableMappingExtensionElement, referencedFieldId);
		} else {
			inVariableName = this.inVariablesMapping(variableMappingExtensionElement, formField.getId());
		}
		if(this.isVariableMapped(formField.getId(), inVariableName)) {
			if (this.isCompletedTask(task)) {
				// The out mapping is always looked up by this field's own id, even when the in
				// mapping came from a referenced field.
				String outVariableName = this.outVariablesMapping(variableMappingExtensionElement, formField.getId());
				if (this.isVariableMapped(formField.getId(), outVariableName)) {
					formField.setValue(this.getVariableValueFromHistoryService(outVariableName, task.getProcessInstanceId()));
				} else {
					formField.setValue(this.getVariableValueFromHistoryService(inVariableName, task.getProcessInstanceId()));
				}
			} else {
				Map<String, Object> processVariables = runtimeService.getVariables(task.getProcessInstanceId());
				if (this.isVariableMapped(formField.getId(), inVariableName)) {
					formField.setValue(this.getVariableValue(inVariableName, processVariables));
				}	
			}
		}
    }
	 
    /**
     * Queries every historic variable of the process instance into a name-to-value map, so entity
     * paths resolve on historic values too. When a name repeats in the query result, the later
     * entry wins. The query runs again on each call.
     */
    protected Object getVariableValueFromHistoryService(String outVariableName, String processInstanceId) {
		List<HistoricVariableInstance> historicVariableInstances = historyService.createHistoricVariableInstanceQuery().processInstanceId(processInstanceId).list();
		Map<String, Object> historicVariableInstancesMap = new HashMap<>();
		for(HistoricVariableInstance historicVariableInstance : historicVariableInstances) {
			historicVariableInstancesMap.put(historicVariableInstance.getVariableName(), historicVariableInstance.getValue());
		}
		return this.getVariableValue(outVariableName, historicVariableInstancesMap);
    }
    
    /**
     * False when no mapping text exists or when the mapping points a name at itself, so an
     * identity mapping counts as unmapped.
     */
    protected boolean isVariableMapped(String originalName, String mappedName) {
    	return mappedName != null && !mappedName.equals(originalName);
    }
    
    protected boolean isCompletedTask(HistoricTaskInstance task) {
    	// A historic task counts as completed once its end time is set.
    	return task.getEndTime() != null;
    }
    
	protected String inVariablesMapping(List<ExtensionElement> variableMappingExtensionElement, String formVariableId) {
		return this.variablesMappingFromFormVariableId(variableMappingExtensionElement, formVariableId, "inProcessVariable");
	}
    
	protected String outVariablesMapping(List<ExtensionElement> variableMappingExtensionElement, String formVariableId) {
		return this.variablesMappingFromFormVariableId(variableMappingExtensionElement, formVariableId, "outProcessVariable");
	}
	
	/**
	 * Scans mappings in order and compares the id with the first mappedVariable child of each. The
	 * first match that also has a child of the requested type decides the result, while a match
	 * lacking that child is skipped and the search continues. For example, with mappings
	 * {mappedVariable "a", out "x"} and {mappedVariable "a", in "y"}, asking for
	 * "inProcessVariable" of "a" returns "y", and an unmatched "b" returns "b".
	 */
	protected String variablesMappingFromFormVariableId(List<ExtensionElement> variableMappingExtensionElement, String formVariableId, String type) {
		if (this.isVariableMappingDefinedForThisTask(variableMappingExtensionElement)) {
			for (ExtensionElement variableMapping : variableMappingExtensionElement) {
				Map<String, List<ExtensionElement>> child = variableMapping.getChildElements();
				if (child.get("mappedVariable") != null && formVariableId.equals(child.get("mappedVariable").get(0).getElementText())) {
					List<ExtensionElement> listExtensionElement = child.get(type);
					if (listExtensionElement != null && listExtensionElement.size() > 0) {
						return listExtensionElement.get(0).getElementText();
					} 
				}
			}
		}
		return formVariableId;
	}
    
    /**
     * Returns the variable value from the variable map
     * 
     * @param variableId
     * @param variables
     * @return the variable value, resolving "entity.attribute" ids against entity variables
     */
    protected Object getVariableValue(String variableId, Map<String, Object> variables) {
    	Object variableValue = null;
    	// Splits at the first dot: the part before it must name a VariableEntityWrapper variable,
    	// and the rest is matched against the names of its entity definition's attributes.
    	if (variableId.contains(".")) {
    		String rootVariableId = variableId.substring(0, variableId.indexOf("."));
    		Object rootVariableValue = variables.get(rootVariableId);
    		if (rootVariableValue != null && rootVariableValue instanceof VariableEntityWrapper) {
    			VariableEntityWrapper variableEntity = (VariableEntityWrapper) rootVariableValue;
    			JsonNode variableValueNode = variableEntity.getEntity();
				if (variableValueNode != null) {
					DataModelAttributeRepresentation selectedDataModelAttribute = null;
					// Everything after the first dot is one attribute name, so "order.line.total"
					// looks for an attribute named "line.total".
					String targetValueName = variableId.substring(variableId.indexOf(".")+1);
					for (DataModelAttributeRepresentation dataModelAttribute : variableEntity.getEntityDefinition().getAttributes()) {
						if (dataModelAttribute.getName().equals(targetValueName)) {
							selectedDataModelAttribute= dataModelAttribute;
							break;
						}
					}
					if (selectedDataModelAttribute != null) {
						JsonNode targetValueNode = JSONUtil.getProperty(variableValueNode, selectedDataModelAttribute.getName());
						if (targetValueNode != null) { 
							// Number attributes are read with asLong, so a stored 3.7 becomes 3L.
							// Date attributes are parsed from ISO 8601 text, and everything else
							// becomes text. For example, "order.total" on an entity {"total": 42}
							// whose total attribute is numeric gives 42L.
							if (selectedDataModelAttribute.isNumber()) {
								variableValue = targetValueNode.asLong(); 
							} else if (selectedDataModelAttribute.isDate()) {
								variableValue = ISO8601Utils.parse(targetValueNode.asText());
							} else {
								variableValue = targetValueNode.asText();
							}
						}
					}
				}
    		}
    	}
    	// When the entity path does not resolve, the whole id is looked up literally, so a plain
    	// variable whose name contains a dot is still found.
    	if (variableValue == null) {
    		variableValue = variables.get(variableId);
    	}	
    	return variableValue;
    }
}
