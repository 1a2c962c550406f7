/*
 * Validates each top-level choice step of a kickstart model and appends any problems to the shared
 * error list. For every choice it walks each branch's linked chain of conditions. It counts links
 * that form no complete comparison, flags filled links on the default branch, and checks every
 * referenced form field, form, outcome and variable against a scope state built for that step.
 * After all branches are walked it reports more than one empty condition, and reports the case
 * where every branch ends in an end-process step.
 */
package com.welvaren.service.editor.kickstart.validation.validator.impl;

import com.welvaren.domain.editor.Model;
import com.welvaren.model.editor.kickstart.ChoiceContainer;
import com.welvaren.model.editor.kickstart.ChoiceStepDefinition;
import com.welvaren.model.editor.kickstart.EndProcessStepDefinition;
import com.welvaren.model.editor.kickstart.FlowCondition;
import com.welvaren.model.editor.kickstart.KickstartModelDefinition;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.model.editor.validation.StepValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.kickstart.validation.StepValidationConfig;
import com.welvaren.service.editor.kickstart.validation.validator.StepValidatorImpl;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ChoiceStepValidator extends StepValidatorImpl {
    
    /**
     * Iterates only the model's own step list, and reads neither the model nor the config
     * argument.
     */
    @Override
    public void validate(KickstartModelDefinition modelDefinition, Model model, ProcessScopeState processScopeState, 
            StepValidationConfig config, List<StepValidationError> errors) {
        
        for (StepDefinition step : modelDefinition.getSteps()) {
            if (step instanceof ChoiceStepDefinition) {
                // Scope state derived from this choice step's id. checkReferences looks every
                // reference up in it, so it is built once per choice step and shared by all of its
                // branches.
                ProcessScopeState stepScopeState = processScopeState.newStateFromActivity(step.getId());
                
                ChoiceStepDefinition choiceStep = (ChoiceStepDefinition)step;
                // Counts empty conditions across all branches of this choice. A branch with no
                // condition adds one, and each empty link in a condition chain adds one, so a
                // single branch with two empty links already exceeds the limit of one.
                int emptyChoiceConditionCounter = 0;
                // Holds the last step of each non-empty branch, while the flag below records
                // whether any branch had no steps at all. Both feed the end-step check after the
                // branch loop.
                List<StepDefinition> endSteps = new ArrayList<StepDefinition>();
                boolean hasEmptyChoiceStepContainer = false;
                
                for (ChoiceContainer choiceContainer : choiceStep.getChoices()) {
                    if (choiceContainer.getCondition() == null) {
                        emptyChoiceConditionCounter++;
                        
                    } else {
                        FlowCondition condition = choiceContainer.getCondition();
                        // Follows the nextCondition links until null, so every link of a compound
                        // condition is classified and reference-checked, not only the first.
                        while (condition != null) {
                            // A link is complete here if it has a field, a value and an operator,
                            // or an outcome form, an outcome name and an operator. Example:
                            // fieldId "a", value 5 and operator "==" make this test false, so the
                            // link goes to the default-branch check in the else branch.
                            if ((StringUtils.isEmpty(condition.getFieldId()) || condition.getValue() == null || StringUtils.isEmpty(condition.getOperator())) &&
                                    (StringUtils.isEmpty(condition.getOutcomeFormId()) || StringUtils.isEmpty(condition.getOutcomeName()) || StringUtils.isEmpty(condition.getOperator())) ) {
                                
                                // The link counts as empty only when it also lacks a full variable
                                // comparison (variable, value, operator) and a full operand
                                // comparison (some left reference, an operator, and some right
                                // reference or right value), and has no static value. Example: a
                                // link with only a staticValue makes this test false.
                                if ((StringUtils.isEmpty(condition.getResponseVariableName()) || condition.getValue() == null || StringUtils.isEmpty(condition.getOperator())) &&
                                        // check for left/right value comparisons
                                        ((StringUtils.isEmpty(condition.getLeftFormFieldId()) && StringUtils.isEmpty(condition.getLeftOutcomeFormId()) && StringUtils.isEmpty(condition.getLeftRestResponseId())) ||
                                         StringUtils.isEmpty(condition.getOperator()) || 
                                            (StringUtils.isEmpty(condition.getRightFormFieldId()) && StringUtils.isEmpty(condition.getRightOutcomeFormId()) && StringUtils.isEmpty(condition.getRightRestResponseId()) &&
                                             StringUtils.isEmpty(condition.getRightValue())) ) &&
                                        // check for static values
                                        StringUtils.isEmpty(condition.getStaticValue()) ) {
                                    emptyChoiceConditionCounter++;
                                } else {
                                    // A default branch must carry no real condition, so each
                                    // non-empty link on it adds one error.
                                    if (choiceContainer.isDefault) {
                                        addError(errors, ErrorCodes.EXCLUSIVE_GATEWAY_CONDITION_ON_DEFAULT_SEQ_FLOW_STEP, choiceStep);
                                    }
                                }
                            } else { 
                                // Same default-branch rule, for links filled through the field or
                                // the outcome form comparison.
                                if (choiceContainer.isDefault) {
                                    addError(errors, ErrorCodes.EXCLUSIVE_GATEWAY_CONDITION_ON_DEFAULT_SEQ_FLOW_STEP, choiceStep);
                                }
                            }
                            
                            // References are checked for every link, empty or not, because a
                            // partly filled link can still name a missing field or form.
                            checkReferences(condition, stepScopeState, choiceStep, errors);
                            
                            condition = condition.getNextCondition();
                        }
                    }
                    
                    // The branch's last step decides whether the branch ends the process. A null
                    // or empty step list instead marks the choice as having an empty branch.
                    StepDefinition endStep = null;
                    if (CollectionUtils.isNotEmpty(choiceContainer.getSteps())) {
                        endStep = choiceContainer.getSteps().get(choiceContainer.getSteps().size() - 1);
                    } else {
                        hasEmptyChoiceStepContainer = true;
                    }
                    
                    if (endStep != null) {
                        endSteps.add(endStep);
                    }
                }
                
                // At most one empty condition is allowed per choice; two or more yield a single
                // error for the choice step.
                if (emptyChoiceConditionCounter > 1) {
                    addError(errors, ErrorCodes.CHOICE_STEP_MULTIPLE_EMPTY_CONDITIONS, choiceStep);
                }
                
                // Skipped when any branch has no steps or when the choice has no branches.
                // Example: two branches that both end in end-process steps leave the continue flag
                // false and produce the error; if either ends in any other step type, no error is
                // added.
                if (!hasEmptyChoiceStepContainer && endSteps.size() > 0) {
                    boolean hasContinueStep = false;
                    for (StepDefinition endStep : endSteps) {
                        if (!(endStep instanceof EndProcessStepDefinition)) {
                            hasContinueStep = true;
                        }
                    }
                    
                    if (!hasContinueStep) {
                        addError(errors, ErrorCodes.CHOICE_STEP_ONLY_END_STEPS, choiceStep);
                    }
                }
            }
        }
    }
    
    /**
     * Checks each non-empty reference on one condition link against the step's scope state and
     * adds one error per unresolved reference. Field, outcome and variable errors format their
     * message with the offending value, while form errors use the code's own message. Blank
     * references add nothing.
     */
    protected void checkReferences(FlowCondition condition, ProcessScopeState stepScopeState, 
            ChoiceStepDefinition choiceStep, List<StepValidationError> errors) {
        
        if (!StringUtils.isEmpty(condition.getFieldId()) && !stepScopeState.hasFormField(condition.getFieldId())) { // fieldref
            String message = String.format(ErrorCodes.CHOICE_STEP_INVALID_FORM_FIELD_REFERENCE.getMessage(), condition.getFieldId());
            addError(errors, ErrorCodes.CHOICE_STEP_INVALID_FORM_FIELD_REFERENCE.getCode(), choiceStep, message);
        }
        
        // Form ids are held as strings and must parse as a long. A non-numeric id such as "abc"
        // lands in the catch and is reported as an invalid form reference. The outcome name is
        // looked up only once the form itself is found in scope.
        if (!StringUtils.isEmpty(condition.getOutcomeFormId())) {// formref
            try {
                Long formId = Long.parseLong(condition.getOutcomeFormId());
                if (stepScopeState.hasForm(formId)) {
                    if (!StringUtils.isEmpty(condition.getOutcomeName()) && !stepScopeState.hasFormOutcome(formId, condition.getOutcomeName())) {
                        String message = String.format(ErrorCodes.CHOICE_STEP_INVALID_FORM_OUTCOME_REFERENCE.getMessage(), condition.getOutcomeName());
                        addError(errors, ErrorCodes.CHOICE_STEP_INVALID_FORM_OUTCOME_REFERENCE.getCode(), choiceStep, message);
                    }
                    
                } else {
                    addError(errors, ErrorCodes.CHOICE_STEP_INVALID_FORM_REFERENCE, choiceStep);
                }
                
            } catch (NumberFormatException nfe) {
                addError(errors, ErrorCodes.CHOICE_STEP_INVALID_FORM_REFERENCE, choiceStep);
            }
        }
        
        if (!StringUtils.isEmpty(condition.getResponseVariableName()) && !stepScopeState.hasVariable(condition.getResponseVariableName())) { // varref
            String message = String.format(ErrorCodes.CHOICE_STEP_INVALID_VARIABLE_REFERENCE.getMessage(), condition.getResponseVariableName());
            addError(errors, ErrorCodes.CHOICE_STEP_INVALID_VARIABLE_REFERENCE.getCode(), choiceStep, message);
        }
        
        if (!StringUtils.isEmpty(condition.getLeftFormFieldId()) && !stepScopeState.hasFormField(condition.getLeftFormFieldId())) { // fieldref
            String message = String.format(ErrorCodes.CHOICE_STEP_INVALID_FORM_FIELD_REFERENCE.getMessage(), condition.getLeftFormFieldId());
            addError(errors, ErrorCodes.CHOICE_STEP_INVALID_FORM_FIELD_REFERENCE.getCode(), choiceStep, message);
        }
        
        // For the left operand only the form's presence in scope is checked; no outcome name is
        // read here.
        if (!StringUtils.isEmpty(condition.getLeftOutcomeFormId())) {// formref
            try {
                Long formId = Long.parseLong(condition.getLeftOutcomeFormId());
                if (!stepScopeState.hasForm(formId)) {
                    addError(errors, ErrorCodes.CHOICE_STEP_INVALID_FORM_REFERENCE, choiceStep);
                }
                
            } catch (NumberFormatException nfe) {
                addError(errors, ErrorCodes.CHOICE_STEP_INVALID_FORM_REFERENCE, choiceStep);
            }
        }
        
        // REST response ids are looked up as scope variables, the same way as the response
        // variable name.
        if (!StringUtils.isEmpty(condition.getLeftRestResponseId()) && !stepScopeState.hasVariable(condition.getLeftRestResponseId())) { // varref
            String message = String.format(ErrorCodes.CHOICE_STEP_INVALID_VARIABLE_REFERENCE.getMessage(), condition.getLeftRestResponseId());
            addError(errors, ErrorCodes.CHOICE_STEP_INVALID_VARIABLE_REFERENCE.getCode(), choiceStep, message);
        }
        
        if (!StringUtils.isEmpty(condition.getRightFormFieldId()) && !stepScopeState.hasFormField(condition.getRightFormFieldId())) { // fieldref
            String message = String.format(ErrorCodes.CHOICE_STEP_INVALID_FORM_FIELD_REFERENCE.getMessage(), condition.getRightFormFieldId());
            addError(errors, ErrorCodes.CHOICE_STEP_INVALID_FORM_FIELD_REFERENCE.getCode(), choiceStep, message);
        }
        
        // The right-side form reference goes through the same parse, form and outcome checks as
        // the outcome form id above, using the right outcome name.
        if (!StringUtils.isEmpty(condition.getRightOutcomeFormId())) {// formref
            try {
                Long formId = Long.parseLong(condition.getRightOutcomeFormId());
                if (stepScopeState.hasForm(formId)) {
                    if (!StringUtils.isEmpty(condition.getRightOutcomeName()) && !stepScopeState.hasFormOutcome(formId, condition.getRightOutcomeName())) {
                        String message = String.format(ErrorCodes.CHOICE_STEP_INVALID_FORM_OUTCOME_REFERENCE.getMessage(), condition.getRightOutcomeName());
                        addError(errors, ErrorCodes.CHOICE_STEP_INVALID_FORM_OUTCOME_REFERENCE.getCode(), choiceStep, message);
                    }
                    
                } else {
                    addError(errors, ErrorCodes.CHOICE_STEP_INVALID_FORM_REFERENCE, choiceStep);
                }
                
            } catch (NumberFormatException nfe) {
                addError(errors, ErrorCodes.CHOICE_STEP_INVALID_FORM_REFERENCE, choiceStep);
            }
        }
        
        if (!StringUtils.isEmpty(condition.getRightRestResponseId()) && !stepScopeState.hasVariable(condition.getRightRestResponseId())) { // varref
            String message = String.format(ErrorCodes.CHOICE_STEP_INVALID_VARIABLE_REFERENCE.getMessage(), condition.getRightRestResponseId());
            addError(errors, ErrorCodes.CHOICE_STEP_INVALID_VARIABLE_REFERENCE.getCode(), choiceStep, message);
        }
        
    }
    
}
