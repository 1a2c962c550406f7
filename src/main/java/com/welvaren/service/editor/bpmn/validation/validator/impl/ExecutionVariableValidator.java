/*
 * Requires every execution-variable extension element on the process to carry a non-blank variable
 * name attribute in the modeler namespace. Each nameless entry adds its own error, attached to the
 * process itself.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;

import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.Process;
import org.activiti.engine.impl.el.ExpressionManager;
import org.apache.commons.lang3.StringUtils;

/**
 * Validates that every execution variable declared on the process has a name.
 *
 */
public class ExecutionVariableValidator extends BaseProcessLevelEditorValidator {
    /**
     * Namespace the variable name attribute is read from; a variableName attribute in any other
     * namespace is not seen and counts as missing.
     */
    protected static final String EXTENSION_ELEMENT_NAMESPACE = "http://welvaren.com/modeler";

    @Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager,
                                     EditorValidatorSettings editorValidatorSettings, Process process, List<ValidationError> errors) {

        // Processes without this extension key produce no errors at all.
        if (process.getExtensionElements().containsKey("executionvariables")) {
            List<ExtensionElement> executionVarsList = process.getExtensionElements().get("executionvariables");

            for (ExtensionElement executionVars : executionVarsList) {
                String varName = executionVars.getAttributeValue(EXTENSION_ELEMENT_NAMESPACE, "variableName");
                // isBlank counts whitespace-only names as missing, so a name of a single space
                // fails just like a null name.
                if (StringUtils.isBlank(varName)) {
                    addError(errors, ErrorCodes.EXECUTION_VARIABLE_NAME_MISSING, process, process);
                }
            }

        }
    }

}
