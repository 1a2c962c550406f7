/*
 * Requires every service task that StoreEntityTaskJsonConverter recognises as a store-entity task
 * to carry at least one "entity-attribute-mapping" extension element, and reports
 * ATTRIBUTE_MAPPING_MISSING otherwise. The check lives only in the overload that also receives a
 * ProcessScopeState, and the plain overload does nothing.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.editor.json.converter.StoreEntityTaskJsonConverter;
import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.engine.impl.el.ExpressionManager;
import org.apache.commons.collections.CollectionUtils;

public class StoreEntityTaskValidator extends BaseProcessLevelEditorValidator {

	protected static final String EXTENSION_ELEMENT_NAMESPACE = "http://welvaren.com/modeler";

    @Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings, org.activiti.bpmn.model.Process process, List<ValidationError> errors) {
        
    }
    
    @Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings, org.activiti.bpmn.model.Process process, List<ValidationError> errors, ProcessScopeState processScopeState) {
    	
    	// Service tasks are collected from the whole process, including those inside sub
    	// processes, and each error names the task itself.
    	List<ServiceTask> serviceTasks = process.findFlowElementsOfType(ServiceTask.class);
    	for (ServiceTask serviceTask : serviceTasks) {
    		if (StoreEntityTaskJsonConverter.isStoreEntityServiceTask(serviceTask)) {
    			
    			List<ExtensionElement> entityMappingExtensionElementList = serviceTask.getExtensionElements().
    						get("entity-attribute-mapping");
    			// The map lookup yields null when no element of that name exists, and
    			// CollectionUtils.isEmpty treats null and an empty list alike, so both cases
    			// report the error.
    			if (CollectionUtils.isEmpty(entityMappingExtensionElementList)) {
    				addError(errors, ErrorCodes.ATTRIBUTE_MAPPING_MISSING, process, serviceTask);
    			}
    		}
    	}
    }
}
