package com.welvaren.service.editor.bpmn.validation.validator;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.engine.impl.el.ExpressionManager;

/**
 * Interface for a class that will validate a bpmn model. It will add error/warnings to a list that is passed in.
 */
public interface EditorValidator {
    
    /**
     * Will add messages to the list that is passed to it.
     */
    void validate(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings validatorSettings, List<ValidationError> errors, ProcessScopeState processScopeState);
    
}
