/*
 * Rejects a model whose name is "start" or "end", compared case-insensitively, by adding a
 * MODEL_NAME error that is tied to "process" instead of to a step.
 */
package com.welvaren.service.editor.kickstart.validation.validator.impl;

import com.welvaren.domain.editor.Model;
import com.welvaren.model.editor.kickstart.KickstartModelDefinition;
import com.welvaren.model.editor.validation.StepValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.kickstart.validation.StepValidationConfig;
import com.welvaren.service.editor.kickstart.validation.validator.StepValidatorImpl;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.List;

public class ModelNameValidator extends StepValidatorImpl {

    @Override
    public void validate(KickstartModelDefinition modelDefinition, Model model,
            ProcessScopeState processScopeState, StepValidationConfig config, List<StepValidationError> errors) {
        // A null model name makes both equalsIgnoreCase calls return false, so no error is added.
        // For example, "END" is rejected while "ending" passes.
        if ("start".equalsIgnoreCase(model.getName()) || "end".equalsIgnoreCase(model.getName())) {
            addError(errors, ErrorCodes.MODEL_NAME, "process");
        }
    }
}
