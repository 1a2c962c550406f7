/*
 * Requires each service task that DecisionTaskJsonConverter recognises as an execute-decision task
 * to reference a decision table. An error is added when none of the task's
 * "decisiontable-reference" extension elements carries a non-blank reference id. Other service
 * tasks are ignored.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.editor.json.converter.DecisionTaskJsonConverter;
import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;

import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.engine.impl.el.ExpressionManager;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DecisionTaskValidator extends BaseProcessLevelEditorValidator {
    
    @Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings,
            Process process, List<ValidationError> errors) {
        
        List<ServiceTask> serviceTasks = process.findFlowElementsOfType(ServiceTask.class);
        for (ServiceTask serviceTask : serviceTasks) {
            if (DecisionTaskJsonConverter.isExecuteDecisionServiceTask(serviceTask)) {
                
                boolean referenceIdFound = false;
                
                // CollectionUtils.isNotEmpty treats a missing (null) entry the same as an empty
                // list, so a task with no such extension elements goes straight to the error.
                if (CollectionUtils.isNotEmpty(serviceTask.getExtensionElements().get("decisiontable-reference"))) {
                    for (ExtensionElement extensionElement : serviceTask.getExtensionElements().get("decisiontable-reference")) {
                        // One non-blank reference id among the elements is enough. Blank,
                        // whitespace-only or absent attributes count as missing.
                        if (StringUtils.isNotBlank(extensionElement.getAttributeValue("http://welvaren.com/modeler", "decisiontablereferenceid"))) {
                            referenceIdFound = true;
                            break;
                        }
                    }
                }
                
                // A task gets at most one error, however many of its elements lack an id.
                if (!referenceIdFound) {
                    addError(errors, ErrorCodes.DECISION_TASK_NO_DECISION_TABLE, process, serviceTask);
                }
            }
        }
    }
}
