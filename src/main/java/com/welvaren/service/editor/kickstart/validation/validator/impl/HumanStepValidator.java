/*
 * Checks every human step in a kickstart model, including those nested in choice branches and
 * overdue-step lists, and appends a StepValidationError for each problem found. The checks cover
 * the assignment, the due-date field, timer reassignment, the form reference, the email template
 * source and variable mappings. User, group and email-template existence is checked through the
 * three injected services, so the setters must be called before validate reaches a check that uses
 * them. Form and variable checks read the ProcessScopeState that is passed unchanged through every
 * level of recursion. Problems are collected in the caller's list rather than thrown.
 */
package com.welvaren.service.editor.kickstart.validation.validator.impl;

import com.welvaren.domain.editor.Model;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.form.FormRepresentation;
import com.welvaren.model.editor.kickstart.ChoiceContainer;
import com.welvaren.model.editor.kickstart.ChoiceStepDefinition;
import com.welvaren.model.editor.kickstart.EmailTemplateSource;
import com.welvaren.model.editor.kickstart.EmailTemplateSourceTemplate;
import com.welvaren.model.editor.kickstart.HumanStepAssignment;
import com.welvaren.model.editor.kickstart.HumanStepAssignment.HumanStepAssignmentType;
import com.welvaren.model.editor.kickstart.HumanStepDefinition;
import com.welvaren.model.editor.kickstart.KickstartModelDefinition;
import com.welvaren.model.editor.kickstart.NamedObject;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.model.editor.kickstart.StepTimerAction;
import com.welvaren.model.editor.scope.VariableMappingRepresentation;
import com.welvaren.model.editor.validation.StepValidationError;
import com.welvaren.model.idm.LightGroupRepresentation;
import com.welvaren.model.idm.UserRepresentation;
import com.welvaren.service.api.GroupService;
import com.welvaren.service.api.UserService;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.kickstart.validation.StepValidationConfig;
import com.welvaren.service.editor.kickstart.validation.validator.StepValidatorImpl;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;
import com.welvaren.service.runtime.EmailTemplateService;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class HumanStepValidator extends StepValidatorImpl {

    protected UserService userService;
    protected GroupService groupService;
    protected EmailTemplateService emailTemplateService;

    @Override
    public void validate(KickstartModelDefinition modelDefinition, Model model,
            ProcessScopeState processScopeState, StepValidationConfig config, List<StepValidationError> errors) {
        // Only the top-level step list is passed in; nested steps are reached by the recursion in
        // validateHumanSteps.
        validateHumanSteps(modelDefinition.getSteps(), processScopeState, errors);
    }

    protected void validateHumanSteps(List<StepDefinition> steps, ProcessScopeState processScopeState, List<StepValidationError> errors) {
        // A null entry matches neither instanceof test and is skipped without an error.
        for (StepDefinition step : steps) {
            if (step instanceof HumanStepDefinition) {
                HumanStepDefinition humanStep = (HumanStepDefinition) step;

                // The "Assignment" area label is formatted into each assignment message, which
                // sets it apart from the same checks run with the "Timer" label in validateTimer.
                validateAssignment("Assignment", humanStep, humanStep.getAssignment(), errors);
                validateDueDate(humanStep, errors);
                validateTimer(humanStep, errors);
                validateFormReference(humanStep, errors, processScopeState);
                validateEmailTemplate(humanStep, errors);

                // Overdue steps are validated before this step's variable mappings, so their
                // errors come earlier in the list than the parent's mapping errors.
                if (CollectionUtils.isNotEmpty(humanStep.getOverdueSteps())) {
                    validateHumanSteps(humanStep.getOverdueSteps(), processScopeState, errors);
                }

                validateVariableMapping(errors, humanStep, processScopeState, step);

            } else if (step instanceof ChoiceStepDefinition) {
                ChoiceStepDefinition choiceStep = (ChoiceStepDefinition) step;
                // The choices list is iterated directly, so a choice step must return a non-null
                // list; branches with null or empty step lists are skipped.
                for (ChoiceContainer choiceContainer : choiceStep.getChoices()) {
                    if (CollectionUtils.isNotEmpty(choiceContainer.getSteps())) {
                        validateHumanSteps(choiceContainer.getSteps(), processScopeState, errors);
                    }
                }
            }
        }
    }

    /**
     * The caller passes the same object as humanStep and stepDefinition, so mapping errors are
     * attached to the human step itself.
     */
    protected void validateVariableMapping(List<StepValidationError> errors, HumanStepDefinition humanStep,
            ProcessScopeState processScopeState, StepDefinition stepDefinition) {
        List<VariableMappingRepresentation> variableMappings = humanStep.getVariablesmapping();
        if (variableMappings != null) {
            for (VariableMappingRepresentation currentVariableMapping : variableMappings) {
                if (currentVariableMapping != null) {
                    String inProcessVariable = currentVariableMapping.getInProcessVariable();
                    String outProcessVariable = currentVariableMapping.getOutProcessVariable();
                    String outVariableType = currentVariableMapping.getOutVariableType();
                    // A name is accepted if it is either a process variable or a form field in
                    // scope. For example, an in-variable "amount" that is neither adds one
                    // VARIABLE_MAPPING_INVALID error whose message carries "amount". Null or empty
                    // names are not checked.
                    if (inProcessVariable != null && !inProcessVariable.isEmpty() && !processScopeState.hasVariable(inProcessVariable) && !processScopeState.hasFormField(inProcessVariable)) {
                        String message = String.format(ErrorCodes.VARIABLE_MAPPING_INVALID.getMessage(), inProcessVariable);
                        addError(errors, ErrorCodes.VARIABLE_MAPPING_INVALID.getCode(), stepDefinition, message);
                    }
                    // Mappings of type "staticValue" skip the scope lookup for the out variable.
                    // A null type is treated like any other non-static type.
                    if (outProcessVariable != null && !outProcessVariable.isEmpty() && !"staticValue".equals(outVariableType) && !processScopeState.hasVariable(outProcessVariable) && !processScopeState.hasFormField(outProcessVariable)) {
                        String message = String.format(ErrorCodes.VARIABLE_MAPPING_INVALID.getMessage(), outProcessVariable);
                        addError(errors, ErrorCodes.VARIABLE_MAPPING_INVALID.getCode(), stepDefinition, message);
                    }
                }
            }
        }
    }

    protected void validateFormReference(HumanStepDefinition humanStep, List<StepValidationError> errors, ProcessScopeState processScopeState) {
        FormRepresentation formRepresentation = humanStep.getFormDefinition();
        // A form with no id is not looked up and adds no error; only a set id must be known to the
        // scope state.
        if (formRepresentation != null && formRepresentation.getId() != null) {
            if (!processScopeState.hasForm(formRepresentation.getId())) {
                addError(errors, ErrorCodes.HUMAN_STEP_INVALID_FORM_REFERENCE_TEXT, humanStep);
            }
        }
    }

    protected void validateDueDate(HumanStepDefinition humanStep, List<StepValidationError> errors) {
        String dueDateType = humanStep.getTaskDueDateOption();
        // The option is compared case-insensitively, so "Field" also requires a selected due-date
        // field; any other option adds nothing.
        if ("field".equalsIgnoreCase(dueDateType)) {
            NamedObject dueDateField = humanStep.getTaskDueDateField();
            if (dueDateField == null) {
                addError(errors, ErrorCodes.HUMAN_STEP_DUE_DATE_NO_FIELD_SELECTED_TEXT, humanStep);
            }
        }
    }

    protected void validateTimer(HumanStepDefinition humanStep, List<StepValidationError> errors) {
        StepTimerAction stepTimerAction = humanStep.getDueAction();
        // Calling equals on the constant makes a null due action fall through with no check; only
        // reassignment requires a second, valid assignment.
        if (StepTimerAction.REASSIGN_TASK.equals(stepTimerAction)) {
            HumanStepAssignment dueAssignment = humanStep.getDueAssignment();
            validateAssignment("Timer", humanStep, dueAssignment, errors);
        }
    }

    protected void validateAssignment(String area, HumanStepDefinition humanStep, HumanStepAssignment humanStepAssignment, List<StepValidationError> errors) {
        HumanStepAssignmentType humanStepAssignmentType = null;

        // When there is no assignment the type stays null, so none of the branches below match and
        // this single error is the only one added.
        if (humanStepAssignment == null) {
            String message = String.format(ErrorCodes.HUMAN_STEP_NO_ASSIGNMENT_TEXT.getMessage(), area);
            addError(errors, ErrorCodes.HUMAN_STEP_NO_ASSIGNMENT_TEXT.getCode(), humanStep, message);
        } else {
            humanStepAssignmentType = humanStepAssignment.getType();
        }

        // A type that none of the four branches handles adds no error.
        if (HumanStepAssignmentType.GROUPS.equals(humanStepAssignmentType)) {
            List<LightGroupRepresentation> candidateGroups = humanStepAssignment.getCandidateGroups();
            List<FormFieldRepresentation> candidateGroupFields = humanStepAssignment.getCandidateGroupFields();

            // A missing-candidates error is raised only when both the group list and the field
            // list are null or empty; form fields themselves are not checked further.
            if (CollectionUtils.isEmpty(candidateGroups) && CollectionUtils.isEmpty(candidateGroupFields)) {
                String details = String.format(ErrorCodes.HUMAN_STEP_NO_CANDIDATE_GROUP_TEXT.getMessage(), area);
                addError(errors, ErrorCodes.HUMAN_STEP_NO_CANDIDATE_GROUP_TEXT.getCode(), humanStep, details);
            }
            if (CollectionUtils.isNotEmpty(candidateGroups)) {
                // The loop stops at the first bad group, so at most one invalid-groups error is
                // added. For example, with groups having ids 5 (found), null and 9, the error
                // comes from the null id and group 9 is never looked up.
                for (LightGroupRepresentation candidateGroup : candidateGroups) {
                    if (candidateGroup.getId() == null || !groupExists(candidateGroup.getId())) {
                        String details = String.format(ErrorCodes.HUMAN_STEP_INVALID_CANDIDATE_GROUPS_TEXT.getMessage(), area);
                        addError(errors, ErrorCodes.HUMAN_STEP_INVALID_CANDIDATE_GROUPS_TEXT.getCode(), humanStep, details);
                        break;
                    }
                }
            }
        } else if (HumanStepAssignmentType.USER.equals(humanStepAssignmentType)) {
            UserRepresentation userAssignee = humanStepAssignment.getAssignee();
            FormFieldRepresentation userAssigneeField = humanStepAssignment.getAssigneeField();

            // Either a fixed user or a form field satisfies this check; when both are set, only
            // the fixed user is looked up.
            if (userAssignee == null && userAssigneeField == null) {
                String details = String.format(ErrorCodes.HUMAN_STEP_NO_USER_ASSIGNEE_TEXT.getMessage(), area);
                addError(errors, ErrorCodes.HUMAN_STEP_NO_USER_ASSIGNEE_TEXT.getCode(), humanStep, details);
            }
            if (userAssignee != null) {
                // A user with a null id counts as invalid without calling the user service.
                if (userAssignee.getId() == null || !userExists(userAssignee.getId())) {
                    String details = String.format(ErrorCodes.HUMAN_STEP_INVALID_USER_ASSIGNEE_TEXT.getMessage(), area);
                    addError(errors, ErrorCodes.HUMAN_STEP_INVALID_USER_ASSIGNEE_TEXT.getCode(), humanStep, details);
                }
            }
        } else if (HumanStepAssignmentType.GROUP_MANAGER.equals(humanStepAssignmentType)) {
            LightGroupRepresentation groupManager = humanStepAssignment.getGroupManager();
            FormFieldRepresentation groupManagerField = humanStepAssignment.getGroupManagerField();

            // The manager can come from a fixed group or a form field, and only a fixed group is
            // checked for existence.
            if (groupManager == null && groupManagerField == null) {
                String details = String.format(ErrorCodes.HUMAN_STEP_NO_GROUP_MANAGER_TEXT.getMessage(), area);
                addError(errors, ErrorCodes.HUMAN_STEP_NO_GROUP_MANAGER_TEXT.getCode(), humanStep, details);
            }
            if (groupManager != null) {
                if (groupManager.getId() == null || !groupExists(groupManager.getId())) {
                    String details = String.format(ErrorCodes.HUMAN_STEP_INVALID_GROUP_MANAGER_TEXT.getMessage(), area);
                    addError(errors, ErrorCodes.HUMAN_STEP_INVALID_GROUP_MANAGER_TEXT.getCode(), humanStep, details);
                }
            }
        } else if (HumanStepAssignmentType.USERS.equals(humanStepAssignmentType)) {
            List<UserRepresentation> candidateUsers = humanStepAssignment.getCandidateUsers();
            List<FormFieldRepresentation> candidateUserFields = humanStepAssignment.getCandidateUserFields();

            // As with groups, a form-field list alone is enough to avoid the missing-candidates
            // error.
            if (CollectionUtils.isEmpty(candidateUsers) && CollectionUtils.isEmpty(candidateUserFields)) {
                String details = String.format(ErrorCodes.HUMAN_STEP_NO_CANDIDATE_USER_TEXT.getMessage(), area);
                addError(errors, ErrorCodes.HUMAN_STEP_NO_CANDIDATE_USER_TEXT.getCode(), humanStep, details);
            }
            if (CollectionUtils.isNotEmpty(candidateUsers)) {
                for (UserRepresentation candidateUser : candidateUsers) {
                    // The break limits this to one invalid-users error, even when several
                    // candidates are unknown.
                    if (candidateUser.getId() == null || !userExists(candidateUser.getId())) {
                        String details = String.format(ErrorCodes.HUMAN_STEP_INVALID_CANDIDATE_USERS_TEXT.getMessage(), area);
                        addError(errors, ErrorCodes.HUMAN_STEP_INVALID_CANDIDATE_USERS_TEXT.getCode(), humanStep, details);
                        break;
                    }
                }
            }
        }
    }

    protected void validateEmailTemplate(HumanStepDefinition humanStep, List<StepValidationError> errors) {
        // Nothing is checked unless sending email is allowed; a null source or a type other than
        // "template" or "custom" also adds no error.
        if (humanStep.isAllowSendEmail()) {
            EmailTemplateSource emailTemplateSource = humanStep.getEmailTemplateSource();

            if (emailTemplateSource != null) {
                // Type names are compared case-sensitively here, unlike the due-date option.
                if ("template".equals(emailTemplateSource.getType())) {
                    EmailTemplateSourceTemplate template = emailTemplateSource.getTemplate();
                    // A missing template and a template without an id give the same error, and the
                    // service lookup runs only once an id is present.
                    if (template == null || template.getId() == null) {
                        addError(errors, ErrorCodes.HUMAN_STEP_NO_EMAIL_TEMPLATE, humanStep);
                    } else if (!emailTemplateExists(template.getId())) {
                        addError(errors, ErrorCodes.HUMAN_STEP_EMAIL_TEMPLATE_NOT_FOUND, humanStep);
                    }
                } else if ("custom".equals(emailTemplateSource.getType())) {
                    // The body and subject are checked separately, so a custom template that has
                    // neither gets two errors; whitespace-only text counts as empty.
                    if (emailTemplateSource.getTemplateText() == null || emailTemplateSource.getTemplateText().trim().isEmpty()) {
                        addError(errors, ErrorCodes.HUMAN_STEP_NO_EMAIL_CUSTOM_TEMPLATE_BODY, humanStep);
                    }
                    if (emailTemplateSource.getTemplateSubject() == null || emailTemplateSource.getTemplateSubject().trim().isEmpty()) {
                        addError(errors, ErrorCodes.HUMAN_STEP_NO_EMAIL_CUSTOM_TEMPLATE_SUBJECT, humanStep);
                    }
                }
            }
        }
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setGroupService(GroupService groupService) {
        this.groupService = groupService;
    }

    public void setEmailTemplateService(EmailTemplateService emailTemplateService) {
        this.emailTemplateService = emailTemplateService;
    }

    /**
     * Existence means the service returned a non-null user; userService must be set before this
     * runs.
     */
    protected boolean userExists(Long userId) {
        return userService.getUser(userId) != null;
    }

    /**
     * Used both for candidate groups and for the group-manager group.
     */
    protected boolean groupExists(Long groupId) {
        return groupService.getGroup(groupId) != null;
    }

    /**
     * A non-null result from emailTemplateService is taken to mean the template exists.
     */
    protected boolean emailTemplateExists(Long emailTemplateId) {
        return emailTemplateService.findById(emailTemplateId) != null;
    }
}
