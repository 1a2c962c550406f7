/*
 * Describes where a human step's task goes: type selects the kind of assignment, and the other
 * fields hold the targets that kind may need, either as fixed users and groups or as form-field
 * references. Every field is nullable and stored as given, and nothing here clears fields that the
 * chosen type does not use, so read type before trusting any other field. Unknown JSON properties
 * are ignored when it is read.
 */
package com.welvaren.model.editor.kickstart;

import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.idm.LightGroupRepresentation;
import com.welvaren.model.idm.UserRepresentation;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Who a human step's task goes to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HumanStepAssignment {

    /**
     * Selects which of the other fields apply; it is null when unset, and
     * HumanStepDefinition.getAssignmentType passes that null on unchanged.
     */
    protected HumanStepAssignmentType type;
    protected UserRepresentation assignee;
    protected FormFieldRepresentation assigneeField;
    protected List<UserRepresentation> candidateUsers;
    protected List<FormFieldRepresentation> candidateUserFields;
    protected List<LightGroupRepresentation> candidateGroups;
    protected List<FormFieldRepresentation> candidateGroupFields;
    protected LightGroupRepresentation groupManager;
    protected FormFieldRepresentation groupManagerField;
    /**
     * Boolean wrappers keep three states (true, false and unset null), and no default is applied
     * here, so each caller must decide what null means.
     */
    protected Boolean initiatorCanCompleteTask;
    protected Boolean deactivateUserTaskReassignment;

    public HumanStepAssignmentType getType() {
        return type;
    }

    public void setType(HumanStepAssignmentType type) {
        this.type = type;
    }

    public UserRepresentation getAssignee() {
        return assignee;
    }

    public void setAssignee(UserRepresentation assignee) {
        this.assignee = assignee;
    }

    public FormFieldRepresentation getAssigneeField() {
        return assigneeField;
    }

    public void setAssigneeField(FormFieldRepresentation assigneeField) {
        this.assigneeField = assigneeField;
    }

    public List<UserRepresentation> getCandidateUsers() {
        return candidateUsers;
    }

    public void setCandidateUsers(List<UserRepresentation> candidateUsers) {
        this.candidateUsers = candidateUsers;
    }

    public List<FormFieldRepresentation> getCandidateUserFields() {
        return candidateUserFields;
    }

    public void setCandidateUserFields(List<FormFieldRepresentation> candidateUserFields) {
        this.candidateUserFields = candidateUserFields;
    }

    public List<LightGroupRepresentation> getCandidateGroups() {
        return candidateGroups;
    }

    public void setCandidateGroups(List<LightGroupRepresentation> candidateGroups) {
        this.candidateGroups = candidateGroups;
    }

    public List<FormFieldRepresentation> getCandidateGroupFields() {
        return candidateGroupFields;
    }

    public void setCandidateGroupFields(List<FormFieldRepresentation> candidateGroupFields) {
        this.candidateGroupFields = candidateGroupFields;
    }

    public LightGroupRepresentation getGroupManager() {
        return groupManager;
    }

    public void setGroupManager(LightGroupRepresentation groupManager) {
        this.groupManager = groupManager;
    }

    public FormFieldRepresentation getGroupManagerField() {
        return groupManagerField;
    }

    public void setGroupManagerField(FormFieldRepresentation groupManagerField) {
        this.groupManagerField = groupManagerField;
    }

    public Boolean getInitiatorCanCompleteTask() {
        return initiatorCanCompleteTask;
    }

    public void setInitiatorCanCompleteTask(Boolean initiatorCanCompleteTask) {
        this.initiatorCanCompleteTask = initiatorCanCompleteTask;
    }

    public Boolean getDeactivateUserTaskReassignment() {
        return deactivateUserTaskReassignment;
    }

    public void setDeactivateUserTaskReassignment(Boolean deactivateUserTaskReassignment) {
        this.deactivateUserTaskReassignment = deactivateUserTaskReassignment;
    }

    /**
     * Jackson reads these by constant name under its default settings, so renaming a constant
     * breaks stored models that use the old name.
     */
    public enum HumanStepAssignmentType {
        INITIATOR, USER, USERS, GROUPS, GROUP_MANAGER, GROUP_MANAGER_FOR_INITIATOR
    }

}
