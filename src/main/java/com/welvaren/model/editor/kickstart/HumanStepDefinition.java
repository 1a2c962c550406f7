/*
 * Holds a user task's settings and exposes its overdue steps as children through
 * StepDefinitionParent, so code that walks a model can reach steps nested under the timer. The
 * main assignment and a separate dueAssignment both use HumanStepAssignment. The candidate
 * convenience getters read only the main assignment and are kept out of JSON, so the candidate
 * lists are stored just once, inside assignment. Most accessors are plain, with no checks between
 * related fields.
 */
package com.welvaren.model.editor.kickstart;

import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.form.FormRepresentation;
import com.welvaren.model.editor.scope.VariableMappingRepresentation;
import com.welvaren.model.editor.scope.VariableScopeRepresentation;
import com.welvaren.model.idm.LightGroupRepresentation;
import com.welvaren.model.idm.UserRepresentation;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/**
 * A user task: its form, assignment, due date, notification e-mail and what happens when it is
 * overdue (dueAction, with overdueSteps run from the timer).
 */
public class HumanStepDefinition extends StepDefinition implements StepDefinitionParent {

    protected FormRepresentation formDefinition;
    protected HumanStepAssignment assignment;
    /**
     * Kept nullable so that unset can be told apart from false; it is read through
     * isAllowSendEmail, which maps null to true.
     */
    protected Boolean allowSendEmail;
    protected EmailTemplateSource emailTemplateSource;
    /**
     * The option and calculation type are free strings, and taskDueDate, taskDueDateField and
     * taskDueDateVariable are held side by side; nothing here checks which of them are set or that
     * they agree with the option.
     */
    protected String taskDueDateOption;
    protected String taskDueDateCalculationType;
    protected TimePeriodDefinition taskDueDate;
    protected NamedObject taskDueDateField;
    protected VariableScopeRepresentation taskDueDateVariable;
    /**
     * Null when no overdue behaviour is set; dueAssignment, dueDuration, dueField and dueVariable
     * are stored independently of whatever action is chosen.
     */
    protected StepTimerAction dueAction;
    protected HumanStepAssignment dueAssignment;
    protected TimePeriodDefinition dueDuration;
    protected NamedObject dueField;
    protected VariableScopeRepresentation dueVariable;
    /**
     * Null when unset; getChildSteps substitutes an empty list when it gives the parent view.
     */
    protected List<StepDefinition> overdueSteps;
    protected List<VariableMappingRepresentation> variablesmapping;

    public FormRepresentation getFormDefinition() {
        return formDefinition;
    }

    public void setFormDefinition(FormRepresentation formDefinition) {
        this.formDefinition = formDefinition;
    }

    public HumanStepAssignment getAssignment() {
        return assignment;
    }

    public void setAssignment(HumanStepAssignment assignment) {
        this.assignment = assignment;
    }

    public void setAllowSendEmail(Boolean allowSendEmail) {
        this.allowSendEmail = allowSendEmail;
    }

    public EmailTemplateSource getEmailTemplateSource() {
        return emailTemplateSource;
    }

    public void setEmailTemplateSource(EmailTemplateSource emailTemplateSource) {
        this.emailTemplateSource = emailTemplateSource;
    }

    public String getTaskDueDateOption() {
        return taskDueDateOption;
    }

    public void setTaskDueDateOption(String taskDueDateOption) {
        this.taskDueDateOption = taskDueDateOption;
    }

    public String getTaskDueDateCalculationType() {
        return taskDueDateCalculationType;
    }

    public void setTaskDueDateCalculationType(String taskDueDateCalculationType) {
        this.taskDueDateCalculationType = taskDueDateCalculationType;
    }

    public TimePeriodDefinition getTaskDueDate() {
        return taskDueDate;
    }

    public void setTaskDueDate(TimePeriodDefinition taskDueDate) {
        this.taskDueDate = taskDueDate;
    }

    public NamedObject getTaskDueDateField() {
        return taskDueDateField;
    }

    public void setTaskDueDateField(NamedObject taskDueDateField) {
        this.taskDueDateField = taskDueDateField;
    }

    public VariableScopeRepresentation getTaskDueDateVariable() {
        return taskDueDateVariable;
    }

    public void setTaskDueDateVariable(VariableScopeRepresentation taskDueDateVariable) {
        this.taskDueDateVariable = taskDueDateVariable;
    }

    public StepTimerAction getDueAction() {
        return dueAction;
    }

    public void setDueAction(StepTimerAction dueAction) {
        this.dueAction = dueAction;
    }

    public HumanStepAssignment getDueAssignment() {
        return dueAssignment;
    }

    public void setDueAssignment(HumanStepAssignment dueAssignment) {
        this.dueAssignment = dueAssignment;
    }

    public TimePeriodDefinition getDueDuration() {
        return dueDuration;
    }

    public void setDueDuration(TimePeriodDefinition dueDuration) {
        this.dueDuration = dueDuration;
    }

    public NamedObject getDueField() {
        return dueField;
    }

    public void setDueField(NamedObject dueField) {
        this.dueField = dueField;
    }

    public VariableScopeRepresentation getDueVariable() {
        return dueVariable;
    }

    public void setDueVariable(VariableScopeRepresentation dueVariable) {
        this.dueVariable = dueVariable;
    }

    public List<StepDefinition> getOverdueSteps() {
        return overdueSteps;
    }

    public void setOverdueSteps(List<StepDefinition> overdueSteps) {
        this.overdueSteps = overdueSteps;
    }

    public List<VariableMappingRepresentation> getVariablesmapping() {
        return variablesmapping;
    }

    public void setVariablesmapping(List<VariableMappingRepresentation> variablesmapping) {
        this.variablesmapping = variablesmapping;
    }

    /**
     * Unset counts as allowed.
     */
    public Boolean isAllowSendEmail() {
        // The null check runs first, so a null is never unboxed: null gives true, Boolean.TRUE
        // gives true, and Boolean.FALSE gives false.
        return allowSendEmail == null || allowSendEmail;
    }

    @JsonIgnore
    public HumanStepAssignment.HumanStepAssignmentType getAssignmentType() {
        // Gives null both when there is no assignment and when the assignment has no type, so
        // callers cannot tell those two cases apart from the result.
        return assignment != null ? assignment.getType() : null;
    }

    @JsonIgnore
    public List<UserRepresentation> getCandidateUsers() {
        // Returns the assignment's own list, not a copy, so changing the returned list changes the
        // assignment; the other candidate getters below behave the same way.
        return assignment != null ? assignment.getCandidateUsers() : null;
    }

    @JsonIgnore
    public List<FormFieldRepresentation> getCandidateUserFields() {
        return assignment != null ? assignment.getCandidateUserFields() : null;
    }

    @JsonIgnore
    public List<LightGroupRepresentation> getCandidateGroups() {
        return assignment != null ? assignment.getCandidateGroups() : null;
    }

    @JsonIgnore
    public List<FormFieldRepresentation> getCandidateGroupFields() {
        return assignment != null ? assignment.getCandidateGroupFields() : null;
    }

    @Override
    public List<StepDefinition> getChildSteps() {
        // When overdueSteps is null, each call returns a new empty list that is never stored, so
        // adding to it adds no overdue steps; use setOverdueSteps for that. Otherwise the stored
        // list itself is returned.
        return overdueSteps != null ? overdueSteps : new ArrayList<StepDefinition>();
    }

}
