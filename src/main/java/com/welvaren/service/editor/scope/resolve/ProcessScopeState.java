package com.welvaren.service.editor.scope.resolve;

import com.welvaren.domain.editor.Model;
import com.welvaren.model.editor.decisiontable.DecisionTableDefinitionRepresentation;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.scope.VariableScopeRepresentation;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A position inside a nested hierarchy of process scopes, starting at a root process and going
 * down through sub-process activities. All queries answer for the scope the state currently
 * resides in. The navigation methods return a new state one level deeper and leave this one
 * unchanged, so a caller can branch into several sub-processes from the same state. Definition
 * lookups return null when the form or decision table cannot be resolved in the current scope,
 * rather than throwing. The looseMatch variants relax how strictly activities are matched.
 */
public interface ProcessScopeState {

    /**
     * @return the processScope where the state currently resides in
     */
    ProcessScope getCurrentProcessScope();


    //// Form \\\\

    /**
     * @return true if a form with the given formModelId can be found within the process scope of the state instance.
     */
    public boolean hasForm(Long formModelId);

    /**
     * @return true if a form field with the given fieldId can be found on some form within the process scope of the state instance.
     */
    public boolean hasFormField(String fieldId);

    /**
     * @return true if a form outcome with the value of the given outcomeId can be found on the form with the given formModelId within the process scope of the state instance.
     */
    public boolean hasFormOutcome(Long formModelId, String outcomeId);

    /**
     * @return a map of all the id - modelId mappings of the form activities within the process scope of the state instance.
     */
    public Map<String, Long> getCurrentFormActivities();

    /**
     * Returns the form definition for a given form with the given modelId, or null if it cannot be resolved
     * within the process scope of the state instance.
     *
     * @param formModelId the modelId of the form for which the form definition must be resolved
     */
    public FormDefinitionRepresentation getFormDefinition(Long formModelId);

    /**
     * Returns the form fields for the given activity within the current process scope.
     */
    public List<FormFieldRepresentation> retrieveFormFields(String activityId);

    /**
     * Returns the form fields for the given activity within the current process scope.
     *
     * @param looseMatch controls how strictly the form fields are matched to the given activity
     */
    public List<FormFieldRepresentation> retrieveFormFields(String activityId, boolean looseMatch);


    //// Variables \\\\

    /**
     * @return true if a variable with the given name can be found within the process scope of the state instance.
     */
    public boolean hasVariable(String variableName);

    /**
     * @return the variable scope representation associated with the given variableName.
     */
    public VariableScopeRepresentation retrieveVariable(String variableName);


    //// Decision Table \\\\

    /**
     * @return true if a decision table with the given modelId can be found within the process scope of the state instance.
     */
    public boolean hasDecisionTable(Long decisionTableModelId);

    /**
     * @return a map of all the id - modelId mappings of the decision table activities within the process scope of the state instance.
     */
    public Map<String, Long> getCurrentDecisionTableActivities();

    /**
     * Returns the decision table definition for a given decision table with the given modelId, or null if it cannot be resolved
     * within the process scope of the state instance.
     *
     * @param decisionTableModelId the modelId of the decision table for which the decision table definition must be resolved
     */
    public DecisionTableDefinitionRepresentation getDecisionTableDefinition(Long decisionTableModelId);

    /**
     * Returns a list of all the models used within decision task activities in the current process scope.
     */
    public List<Model> getDecisionTableModels();


    //// Collapsed Sub-Processes \\\\

    /**
     * @return a map of all the id - modelId mappings of the collapsed sub-process activities within the process scope of the state instance.
     */
    public Map<String, Long> getCurrentCollapsedSubProcessActivities();

    /**
     * Gets the collapsed subprocesses inside this scope.
     */
    public Map<String, Long> getCurrentCollapsedSubProcessActivities(boolean looseMatch);

    //// Navigation \\\\

    /**
     * Creates a new ProcessScopeState instance based on this one, but now residing on the deeper sub-process scope of the given activity.
     *
     * @param processReferenceId an activity that can effectively build up a sub-process scope.
     * @return the new deeper sub-process state.
     */
    public ProcessScopeState newStateFromActivity(String processReferenceId);

    /**
     * Creates a new ProcessScopeState instance based on this one, but now residing on the deeper sub-process scope of the collapsed sub-process activity.
     *
     * @param processReferenceId a collapsed sub-process activity that can effectively build up a sub-process scope.
     * @return the new deeper sub-process state.
     */
    public ProcessScopeState newStateFromCollapsedSubProcessActivity(String processReferenceId);

    /**
     * Returns a JsonNode version of the given activityEntityString model.
     */
    public JsonNode getModelAsJsonNode(String activityEntityString) throws IOException;
}
