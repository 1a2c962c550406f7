/*
 * Checks that every association artifact names both a source and a target reference, reporting an
 * error through addError for each missing end. The model's global artifacts and the process's own
 * artifacts are both scanned, and only Association instances are checked. Global associations are
 * reported with a null process.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;
import com.welvaren.service.editor.bpmn.validation.validator.ProcessLevelEditorValidator;

import java.util.Collection;
import java.util.List;

import org.activiti.bpmn.model.Artifact;
import org.activiti.bpmn.model.Association;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.Process;
import org.activiti.engine.impl.el.ExpressionManager;
import org.apache.commons.lang3.StringUtils;

public class AssociationValidator extends ProcessLevelEditorValidator {

    @Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager,
                                     EditorValidatorSettings settings, Process process, List<ValidationError> errors) {

        Collection<Artifact> artifacts = bpmnModel.getGlobalArtifacts();
        // Global artifacts are validated only once, while validating the first process.
        if (artifacts != null && bpmnModel.getProcesses().indexOf(process) == 0) {
            for (Artifact artifact : artifacts) {
                if (artifact instanceof Association) {
                    validate(null, (Association) artifact, errors);
                }
            }
        }

        artifacts = process.getArtifacts();

        for (Artifact artifact : artifacts) {
            if (artifact instanceof Association) {
                validate(process, (Association) artifact, errors);
            }
        }
    }

    /**
     * The two ends are checked independently, so an association whose source and target are both
     * null or empty yields two errors.
     */
    protected void validate(Process process, Association association, List<ValidationError> errors) {
        if (StringUtils.isEmpty(association.getSourceRef())) {
            addError(errors, ErrorCodes.ASSOCIATION_INVALID_SOURCE_REFERENCE, process, association);
        }

        if (StringUtils.isEmpty(association.getTargetRef())) {
            addError(errors, ErrorCodes.ASSOCIATION_INVALID_TARGET_REFERENCE, process, association);
        }
    }
}
