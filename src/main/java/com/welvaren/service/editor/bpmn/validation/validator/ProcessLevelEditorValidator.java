/*
 * Base for validators that check one process at a time: the public entry point loops over every
 * process of the model and hands each to executeValidation with the same error list.
 */
package com.welvaren.service.editor.bpmn.validation.validator;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.Process;
import org.activiti.engine.impl.el.ExpressionManager;

public abstract class ProcessLevelEditorValidator extends EditorValidatorImpl {

    /**
     * The four-argument variant does nothing here, so only the entry point taking a
     * ProcessScopeState runs any checks.
     */
    @Override
    protected void validate(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings, List<ValidationError> errors) {
        // ignore, the single bpmn model version
    }

    @Override
    public void validate(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings, List<ValidationError> errors, ProcessScopeState processScopeState) {
        for (Process process : bpmnModel.getProcesses()) {
            executeValidation(bpmnModel, expressionManager, settings, process, errors, processScopeState);
        }
    }

    /**
     * Drops the scope state and calls the abstract per-process method; subclasses that need the
     * scope state override this one instead.
     */
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings, Process process, List<ValidationError> errors, ProcessScopeState processScopeState) {
        executeValidation(bpmnModel, expressionManager, settings, process, errors);
    }

    protected abstract void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings, Process process, List<ValidationError> errors);

}
