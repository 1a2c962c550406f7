/*
 * Checks each generate-document step in the model's top-level list for a template id that exists
 * in the document template repository, and for a non-blank target variable. The repository is
 * injected through the setter. It must be set before any step whose template has an id is
 * validated.
 */
package com.welvaren.service.editor.kickstart.validation.validator.impl;

import com.welvaren.domain.editor.Model;
import com.welvaren.model.editor.kickstart.GenerateDocumentStepDefinition;
import com.welvaren.model.editor.kickstart.KickstartModelDefinition;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.model.editor.validation.StepValidationError;
import com.welvaren.repository.runtime.DocumentTemplateRepository;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.kickstart.validation.StepValidationConfig;
import com.welvaren.service.editor.kickstart.validation.validator.StepValidatorImpl;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.List;

public class GenerateDocumentStepValidator extends StepValidatorImpl {
    
    /**
     * Set through setDocumentTemplateRepository and read only by documentTemplateExists.
     */
    protected DocumentTemplateRepository documentTemplateRepository;
      
    @Override
    public void validate(KickstartModelDefinition modelDefinition, Model model, ProcessScopeState processScopeState, 
            StepValidationConfig config, List<StepValidationError> errors) {
        
        validateGenerateDocumentSteps(modelDefinition.getSteps(), errors);
    }
    
    protected void validateGenerateDocumentSteps(List<StepDefinition> steps, List<StepValidationError> errors) {
        for (StepDefinition step : steps) {
            if (step instanceof GenerateDocumentStepDefinition) {
                validateGenerateDocumentStep((GenerateDocumentStepDefinition) step, errors);
            }
        }
    }
    
    protected void validateGenerateDocumentStep(GenerateDocumentStepDefinition definition, List<StepValidationError> errors) {
        
        // The repository lookup runs only when a template id is present, so a missing template
        // produces one error, not two.
        if (definition.getTemplate() == null || definition.getTemplate().getId() == null) {
            addError(errors, ErrorCodes.GENERATE_DOCUMENT_STEP_NO_TEMPLATE, definition);
            
        } else {
            if (!documentTemplateExists(definition.getTemplate().getId())) {
                addError(errors, ErrorCodes.GENERATE_DOCUMENT_STEP_TEMPLATE_NOT_FOUND, definition);
            }
        }
        
        // Checked independently of the template, so one step can get both a template error and a
        // variable error. A whitespace-only name such as "  " is rejected after trimming.
        if (definition.getVariable() == null || definition.getVariable().trim().isEmpty()) {
            addError(errors, ErrorCodes.GENERATE_DOCUMENT_STEP_NO_VARIABLE, definition);
        }
    }
    
    public void setDocumentTemplateRepository(DocumentTemplateRepository documentTemplateRepository) {
        this.documentTemplateRepository = documentTemplateRepository;
    }
    
    /**
     * True when findById returns a present Optional; the id arrives as a primitive long, already
     * checked for null by the caller.
     */
    protected boolean documentTemplateExists(long documentTemplateId) {
        return documentTemplateRepository.findById(documentTemplateId).isPresent();
    }
}
