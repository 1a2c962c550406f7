/*
 * Checks every user task of a BPMN process for the editor and appends any problems to the caller's
 * error list instead of throwing. It checks the name length and that some assignment is present.
 * It resolves the assignee, candidate users or candidate groups either to form fields visible in
 * the task's scope or to IDM users and groups, and it compares their external ids. It also applies
 * the listener rules and the email template settings. All the work happens in the scope-aware
 * executeValidation overload. The user, group and email template lookups catch every exception, so
 * a service that was never injected through its setter makes each lookup count as not found.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.domain.idm.Group;
import com.welvaren.domain.idm.User;
import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.api.GroupService;
import com.welvaren.service.api.UserService;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.ClassWhitelistingValidator;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;
import com.welvaren.service.runtime.EmailTemplateService;

import java.util.List;
import java.util.Optional;

import org.activiti.bpmn.model.ActivitiListener;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.impl.el.ExpressionManager;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class UserTaskValidator extends BaseProcessLevelEditorValidator {

    /**
     * Upper bound on task name length; a null name is never checked against it.
     */
    protected static final int NAME_MAX_LENGTH = 255;

    protected UserService userService;
    protected GroupService groupService;
    protected EmailTemplateService emailTemplateService;

    /**
     * Optional: when it stays null, listeners whose implementation type is class are not checked
     * against the whitelist at all.
     */
    protected ClassWhitelistingValidator whitelistingValidator;

    public void setWhitelistingValidator(ClassWhitelistingValidator whitelistingValidator) {
        this.whitelistingValidator = whitelistingValidator;
    }

    /**
     * Deliberately empty: this validator needs the process scope state, so all checks live in the
     * six-argument overload below.
     */
    @Override
    protected void executeValidation(BpmnModel bpmnModel,
            ExpressionManager expressionManager,
            EditorValidatorSettings settings,
            Process process,
            List<ValidationError> errors) {
    }

    /**
     * Runs every check for each user task in turn, so a single task can add several errors to the
     * list. The assignment checks form one chain: a non-empty assignee wins, then candidate users,
     * then candidate groups. When an assignee is set, the candidate lists are not examined here.
     */
    @Override
    protected void executeValidation(BpmnModel bpmnModel,
            ExpressionManager expressionManager,
            EditorValidatorSettings settings,
            Process process,
            List<ValidationError> errors,
            ProcessScopeState processScopeState) {

        List<UserTask> userTasks = process.findFlowElementsOfType(UserTask.class);
        for (UserTask userTask : userTasks) {

            // Example: a 256-character name adds USER_TASK_NAME_TOO_LONG, while a name of 255
            // characters passes.
            if (userTask.getName() != null && userTask.getName().length() > NAME_MAX_LENGTH) {
                addError(errors, ErrorCodes.USER_TASK_NAME_TOO_LONG, process, userTask);
            }

            // Raised only when all three assignment sources are empty; empty strings and empty
            // lists count the same as null.
            if (StringUtils.isEmpty(userTask.getAssignee())
                    && CollectionUtils.isEmpty(userTask.getCandidateUsers())
                    && CollectionUtils.isEmpty(userTask.getCandidateGroups())) {
                addError(errors, ErrorCodes.USERTASK_NO_ASSIGNMENT, process, userTask);
            }

            if (StringUtils.isNotEmpty(userTask.getAssignee())) {
                // Assignee is set, check if it's a form field or an actual user id
                if (userTask.getAssignee().contains("${taskAssignmentBean.assignTaskToAssignee(")) {
                    // UserId might be stored in a form field
                    List<ExtensionElement> assigneeExtensions = userTask.getExtensionElements().get("activiti-idm-assignee-field");
                    if (CollectionUtils.isNotEmpty(assigneeExtensions)) {

                        // In case the form field is inside a nested scope, the scope id will be returned
                        List<String> parentActivityIds = getParentActivityIds(userTask.getId());
                        ProcessScopeState scopeState = getFilledProcessScopeState(parentActivityIds, processScopeState);

                        // Only the first element of the extension list is read; any further
                        // elements are ignored.
                        String assigneeField = assigneeExtensions.get(0).getElementText();
                        if (!scopeState.hasFormField(assigneeField)) {
                            String message = String.format(ErrorCodes.USERTASK_UNKNOWN_ASSIGNEE.getMessage(), assigneeField);
                            addError(errors, ErrorCodes.USERTASK_UNKNOWN_ASSIGNEE.getCode(), process, userTask, message);
                        }
                    }

                } else {
                    validateAssignee(userTask, process, errors);
                }

            } else if (CollectionUtils.isNotEmpty(userTask.getCandidateUsers())) {

                // Candidate users is set, it might be a form field, or one or more actual ids.
                if (userTask.getCandidateUsers().size() == 1 &&
                        userTask.getCandidateUsers().get(0).contains("${taskAssignmentBean.assignTaskToCandidateUsers(")) {

                    // The wrapper around the list is removed in two replacements. Example:
                    // "${taskAssignmentBean.assignTaskToCandidateUsers('field(approver), 42',
                    // execution)}" becomes "field(approver), 42".
                    String candidateUsersString = userTask.getCandidateUsers().get(0);
                    candidateUsersString = candidateUsersString.replace("${taskAssignmentBean.assignTaskToCandidateUsers('", "");
                    candidateUsersString = candidateUsersString.replace("', execution)}", "");

                    // In case the form field is inside a nested scope, the scope id will be returned
                    List<String> parentActivityIds = getParentActivityIds(userTask.getId());
                    ProcessScopeState scopeState = getFilledProcessScopeState(parentActivityIds, processScopeState);

                    // Splitting on commas gives one token per candidate, and each token may carry
                    // spaces around it; for example "field(approver)" and " 42".
                    String[] candidateUserArray = candidateUsersString.split(",");
                    for (String candidate : candidateUserArray) {

                        if (candidate.contains("field(")) {
                            String trimmedCandidate = candidate.trim();
                            // Assumes the trimmed token starts with "field(" (6 characters) and
                            // ends with ")". Example: "field(approver)" yields "approver", which
                            // must exist as a form field in scope.
                            String candidateUserField = trimmedCandidate.substring(6, trimmedCandidate.length() - 1);
                            if (!scopeState.hasFormField(candidateUserField)) {
                                String message = String.format(ErrorCodes.USERTASK_UNKNOWN_CANDIDATE_USER.getMessage(), candidateUserField);
                                addError(errors, ErrorCodes.USERTASK_UNKNOWN_CANDIDATE_USER.getCode(), process, userTask, message);
                            }

                        } else {
                            // Any token without "field(" is taken as a numeric user id; a
                            // non-numeric id such as "bob" counts as unknown because the parse
                            // fails inside getUser.
                            String candidateUserId = candidate.trim();
                            if (!userExists(candidateUserId)) {
                                String message = String.format(ErrorCodes.USERTASK_UNKNOWN_CANDIDATE_USER.getMessage(), candidateUserId);
                                addError(errors, ErrorCodes.USERTASK_UNKNOWN_CANDIDATE_USER.getCode(), process, userTask, message);
                            }
                        }
                    }

                } else {
                    // Plain candidate user list; it is checked against IDM only when the task is
                    // flagged as an IDM candidate-user assignment.
                    validateCandidateUsers(userTask, process, errors);
                }

            } else if (CollectionUtils.isNotEmpty(userTask.getCandidateGroups())) {

                // Candidate groups is set, it might be a form field, or one or more actual ids.

                if (userTask.getCandidateGroups().size() == 1 &&
                        userTask.getCandidateGroups().get(0).contains("${taskAssignmentBean.assignTaskToCandidateGroups(")) {
                    // Same unwrapping as for candidate users, but with the candidate-groups
                    // expression prefix.
                    String candidateGroupsString = userTask.getCandidateGroups().get(0);
                    candidateGroupsString = candidateGroupsString.replace("${taskAssignmentBean.assignTaskToCandidateGroups('", "");
                    candidateGroupsString = candidateGroupsString.replace("', execution)}", "");

                    // In case the form field is inside a nested scope, the scope id will be returned
                    List<String> parentActivityIds = getParentActivityIds(userTask.getId());
                    ProcessScopeState scopeState = getFilledProcessScopeState(parentActivityIds, processScopeState);

                    String[] candidateGroupArray = candidateGroupsString.split(",");

                    for (String candidate : candidateGroupArray) {
                        if (candidate.contains("field(")) {
                            String trimmedCandidate = candidate.trim();
                            // The same "field(...)" stripping as for users: "field(team)" yields
                            // "team".
                            String candidateGroupField = trimmedCandidate.substring(6, trimmedCandidate.length() - 1);
                            if (!scopeState.hasFormField(candidateGroupField)) {
                                String message = String.format(ErrorCodes.USERTASK_UNKNOWN_CANDIDATE_GROUP.getMessage(), candidateGroupField);
                                addError(errors, ErrorCodes.USERTASK_UNKNOWN_CANDIDATE_GROUP.getCode(), process, userTask, message);
                            }

                        } else if (!groupExists(candidate.trim())) {
                            String message = String.format(ErrorCodes.USERTASK_UNKNOWN_CANDIDATE_GROUP.getMessage(), candidate);
                            addError(errors, ErrorCodes.USERTASK_UNKNOWN_CANDIDATE_GROUP.getCode(), process, userTask, message);
                        }
                    }

                } else {
                    validateCandidateGroups(userTask, process, errors);
                }
            }

            // When this setting is on, a task passes only if at least one of the four IDM
            // extension flags has the exact text "true". The checks stop at the first flag found
            // true.
            if (settings.isValidatorEnabled("validator.editor.bpmn.limit.usertask.assignment.only-idm")) {
                List<ExtensionElement> assigneeElements = userTask.getExtensionElements().get("activiti-idm-assignee");
                List<ExtensionElement> candidateUserElements = userTask.getExtensionElements().get("activiti-idm-candidate-user");
                List<ExtensionElement> candidateGroupElements = userTask.getExtensionElements().get("activiti-idm-candidate-group");
                List<ExtensionElement> initiatorElements = userTask.getExtensionElements().get("activiti-idm-initiator");

                boolean hasIdmAssignment = isIdmElement(assigneeElements);
                if (!hasIdmAssignment) {
                    hasIdmAssignment = isIdmElement(candidateUserElements);
                }
                if (!hasIdmAssignment) {
                    hasIdmAssignment = isIdmElement(candidateGroupElements);
                }
                if (!hasIdmAssignment) {
                    hasIdmAssignment = isIdmElement(initiatorElements);
                }

                if (!hasIdmAssignment) {
                    addDeploymentValidationIssue(ErrorCodes.USERTASK_NO_IDM_ASSIGNMENT, errors, settings, process, userTask, bpmnModel);
                }
            }

            // With this setting on, any task listener is reported. The per-listener checks below
            // still run as well.
            if (settings.isValidatorEnabled("validator.editor.bpmn.disable.executionlistener")
                    && CollectionUtils.isNotEmpty(userTask.getTaskListeners())) {
                addDeploymentValidationIssue(ErrorCodes.USERTASK_TASK_LISTENERS_NOT_ALLOWED,
                        errors,
                        settings,
                        process,
                        userTask,
                        bpmnModel);
            }

            if (userTask.getTaskListeners() != null) {
                for (ActivitiListener listener : userTask.getTaskListeners()) {
                    // A listener needs both an implementation and an implementation type; a
                    // missing value in either adds the same error.
                    if (listener.getImplementation() == null || listener.getImplementationType() == null) {
                        addError(errors, ErrorCodes.USER_TASK_LISTENER_IMPLEMENTATION_MISSING, process, userTask);
                    }
                    // Only class-type listeners are whitelisted, and the type is compared ignoring
                    // case. A listener without an implementation is skipped here because it was
                    // already reported above.
                    if (whitelistingValidator != null &&
                            ImplementationType.IMPLEMENTATION_TYPE_CLASS.equalsIgnoreCase(listener.getImplementationType())) {
                        if (listener.getImplementation() != null && !whitelistingValidator.isWhitelisted(listener.getImplementation())) {
                            addError(errors, ErrorCodes.SERVICE_TASK_FORBIDDEN_IMPLEMENTATION, process, userTask);
                        }
                    }
                }
            }

            // Email sending defaults to allowed. Boolean.valueOf gives true only for "true" in any
            // letter case, so any other text, including null, turns off the template checks below.
            boolean allowSendEmail = true;
            if (userTask.getExtensionElements().containsKey("allow-send-email")) {
                List<ExtensionElement> allowSendEmailList = userTask.getExtensionElements().get("allow-send-email");
                if (CollectionUtils.isNotEmpty(allowSendEmailList)) {
                    allowSendEmail = Boolean.valueOf(allowSendEmailList.get(0).getElementText());
                }
            }

            if (allowSendEmail && userTask.getExtensionElements().containsKey("email-template")) {
                List<ExtensionElement> emailTemplateEmailList = userTask.getExtensionElements().get("email-template");
                if (CollectionUtils.isNotEmpty(emailTemplateEmailList)) {
                    ExtensionElement emailTemplateElement = emailTemplateEmailList.get(0);

                    // The type attribute is read without a namespace. A value other than
                    // "template" or "custom", or a missing one, adds no error.
                    String type = emailTemplateElement.getAttributeValue(null, "email-template-type");
                    if ("template".equals(type)) {

                        // An empty template id and an id that cannot be found raise different
                        // errors; the lookup runs only when an id is present.
                        if (StringUtils.isEmpty(emailTemplateElement.getAttributeValue(null, "email-template-id"))) {
                            addError(errors, ErrorCodes.EMAIL_TEMPLATE_MISSING, process, userTask);
                        } else {

                            if (!emailTemplateExists(emailTemplateElement.getAttributeValue(null, "email-template-id"))) {
                                addError(errors, ErrorCodes.EMAIL_TEMPLATE_NOT_FOUND, process, userTask);
                            }

                        }

                    } else if ("custom".equals(type)) {

                        // A custom email needs a subject attribute and a body in the element text;
                        // both errors can be added for the same task.
                        if (StringUtils.isEmpty(emailTemplateElement.getAttributeValue(null, "email-template-subject"))) {
                            addError(errors, ErrorCodes.EMAIL_TEMPLATE_SUBJECT_MISSING, process, userTask);
                        }

                        if (StringUtils.isEmpty(emailTemplateElement.getElementText())) {
                            addError(errors, ErrorCodes.EMAIL_TEMPLATE_BODY_MISSING, process, userTask);
                        }

                    }

                }

            }
        }

    }

    /**
     * Setter injection: without this service, getUser fails inside its catch, so every user id is
     * reported as unknown.
     */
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
     * True only when the first element's text is exactly "true". The comparison is case-sensitive,
     * unlike the allow-send-email parsing. A null or empty list gives false.
     */
    protected boolean isIdmElement(List<ExtensionElement> elements) {
        boolean hasIdmAssignment = false;
        if (CollectionUtils.isNotEmpty(elements)) {
            String value = elements.get(0).getElementText();
            if ("true".equals(value)) {
                hasIdmAssignment = true;
            }
        }
        return hasIdmAssignment;
    }

    /**
     * Parses the id as a long before the lookup. Example: "abc" throws NumberFormatException and
     * gives null; a null id, a missing service or a failing service also give null.
     */
    protected User getUser(String userId) {
        try {
            return userService.getUser(Long.valueOf(userId));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Existence means only that the lookup returned a user; any lookup failure reads as "does not
     * exist".
     */
    protected boolean userExists(String userId) {
        return getUser(userId) != null;
    }

    /**
     * Runs only when the task carries a true activiti-idm-assignee flag. The assignee must resolve
     * to a user, and that user's external id must equal the one stored under
     * "assignee-info-externalid". Null on either side becomes "", so a value missing on both sides
     * still matches.
     */
    protected void validateAssignee(UserTask userTask, Process process, List<ValidationError> errors) {
        List<ExtensionElement> assigneeElements = userTask.getExtensionElements().get("activiti-idm-assignee");
        if (isIdmElement(assigneeElements)) {
            User assignee = getUser(userTask.getAssignee());
            if (assignee == null) {
                String message = String.format(ErrorCodes.USERTASK_UNKNOWN_ASSIGNEE.getMessage(), userTask.getAssignee());
                addError(errors, ErrorCodes.USERTASK_UNKNOWN_ASSIGNEE.getCode(), process, userTask, message);
            } else {
                String assigneeInfoExternalId = "";
                String assigneeExternalId = Optional.ofNullable(assignee.getExternalId()).orElse("");
                List<ExtensionElement> assigneeExternalIdExtensionList = userTask.getExtensionElements().get("assignee-info-externalid");
                if (assigneeExternalIdExtensionList != null && !assigneeExternalIdExtensionList.isEmpty()) {
                    assigneeInfoExternalId = Optional.ofNullable(assigneeExternalIdExtensionList.get(0).getElementText()).orElse("");
                }
                checkIdmExternalId(assigneeExternalId, assigneeInfoExternalId,
                        ErrorCodes.USERTASK_ASSIGNEE_EXTERNAL_ID_NOT_MATCH, process, userTask, errors);
            }
        }
    }

    /**
     * Checks each candidate id separately. The stored external id is looked up under a key built
     * from that id; for example, candidate "42" uses "user-info-externalid-42".
     */
    protected void validateCandidateUsers(UserTask userTask, Process process, List<ValidationError> errors) {
        List<ExtensionElement> candidateUserElements = userTask.getExtensionElements().get("activiti-idm-candidate-user");
        if (isIdmElement(candidateUserElements)) {
            for (String candidateUserId : userTask.getCandidateUsers()) {
                User user = getUser(candidateUserId);
                if (user == null) {
                    String message = String.format(ErrorCodes.USERTASK_UNKNOWN_CANDIDATE_USER.getMessage(), candidateUserId);
                    addError(errors, ErrorCodes.USERTASK_UNKNOWN_CANDIDATE_USER.getCode(), process, userTask, message);
                } else {
                    String userInfoExternalId = "";
                    String userExternalId = Optional.ofNullable(user.getExternalId()).orElse("");
                    List<ExtensionElement> userExternalIdExtensionList = userTask.getExtensionElements()
                            .get("user-info-externalid-" + candidateUserId);
                    if (userExternalIdExtensionList != null && !userExternalIdExtensionList.isEmpty()) {
                        userInfoExternalId = Optional.ofNullable(userExternalIdExtensionList.get(0).getElementText()).orElse("");
                    }
                    checkIdmExternalId(userExternalId, userInfoExternalId,
                            ErrorCodes.USERTASK_CANDIDATE_USER_EXTERNAL_ID_NOT_MATCH, process, userTask, errors);
                }
            }
        }
    }

    protected boolean groupExists(String groupId) {
        return getGroup(groupId) != null;
    }

    /**
     * Mirrors getUser for groups: a non-numeric id, a missing service or any lookup failure
     * returns null.
     */
    protected Group getGroup(String groupId) {
        boolean exists = false;
        try {
            return groupService.getGroup(Long.valueOf(groupId));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Group counterpart of validateCandidateUsers: it requires a true activiti-idm-candidate-group
     * flag and compares against "group-info-externalid-" plus the group id.
     */
    protected void validateCandidateGroups(UserTask userTask, Process process, List<ValidationError> errors) {
        List<ExtensionElement> candidateGroupElements = userTask.getExtensionElements().get("activiti-idm-candidate-group");
        if (isIdmElement(candidateGroupElements)) {
            for (String candidateGroupId : userTask.getCandidateGroups()) {
                Group group = getGroup(candidateGroupId);
                if (group == null) {
                    String message = String.format(ErrorCodes.USERTASK_UNKNOWN_CANDIDATE_GROUP.getMessage(), candidateGroupId);
                    addError(errors, ErrorCodes.USERTASK_UNKNOWN_CANDIDATE_GROUP.getCode(), process, userTask, message);
                } else {
                    String groupInfoExternalId = "";
                    String groupExternalId = Optional.ofNullable(group.getExternalId()).orElse("");
                    List<ExtensionElement> groupExternalIdExtensionList = userTask.getExtensionElements().get("group-info-externalid-" + candidateGroupId);
                    if (groupExternalIdExtensionList != null && !groupExternalIdExtensionList.isEmpty()) {
                        groupInfoExternalId = Optional.ofNullable(groupExternalIdExtensionList.get(0).getElementText()).orElse("");
                    }
                    checkIdmExternalId(groupExternalId, groupInfoExternalId,
                            ErrorCodes.USERTASK_CANDIDATE_GROUP_EXTERNAL_ID_NOT_MATCH, process, userTask, errors);
                }
            }
        }
    }

    /**
     * Plain string equality; both values must already be non-null, which the callers ensure by
     * mapping null to "". Example: IDM "E1" against stored "" adds the error, with the stored
     * value formatted first and the IDM value second.
     */
    protected void checkIdmExternalId(String idmExternalId, String idmInfoExternalId,
                                      ErrorCodes errorCode, Process process, UserTask userTask, List<ValidationError> errors) {
        if (!idmExternalId.equals(idmInfoExternalId)) {
            String message = String.format(errorCode.getMessage(), idmInfoExternalId, idmExternalId);
            addError(errors, errorCode.getCode(), process, userTask, message);
        }
    }

    /**
     * Any failure, such as a non-numeric id or an error from the service, leaves the result false,
     * so the template counts as not found.
     */
    protected boolean emailTemplateExists(String emailTemplateId) {
        boolean exists = false;
        try {
            exists = emailTemplateService.findById(Long.valueOf(emailTemplateId)) != null;
        } catch (Exception e) {
            // no need to deal with this, it's false
        }
        return exists;
    }

}
