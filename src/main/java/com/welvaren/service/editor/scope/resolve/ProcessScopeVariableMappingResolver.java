/*
 * Registers the variable mapping of a single activity in a ProcessScope and uses it to rename that
 * activity's form fields and execution variables. The constructor parses the activity JSON into
 * VariableMappingRepresentation entries and stores them in the scope's reusable field mapping
 * under the activity id. The two override methods read that stored list back. Each one swaps the
 * mapped (subprocess-side) name for the out process variable name by putting a new object at the
 * same list index. The constructor always leaves a list under the activity id, because the parsed
 * list is never null, so both override methods can call isEmpty on it without a null check.
 */
package com.welvaren.service.editor.scope.resolve;

import com.welvaren.editor.constants.StencilConstants;
import com.welvaren.editor.json.converter.BpmnJsonConverterUtil;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.scope.FormScopeRepresentation;
import com.welvaren.model.editor.scope.VariableMappingRepresentation;
import com.welvaren.model.editor.scope.VariableScopeRepresentation;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ProcessScopeVariableMappingResolver implements StencilConstants {

    private JsonNode activityJsonNode;
    private ProcessScope processScope;
    private String activityId;

    public ProcessScopeVariableMappingResolver(JsonNode activityJsonNode, ProcessScope processScope, String activityId) {
        this.activityJsonNode = activityJsonNode;
        this.processScope = processScope;
        this.activityId = activityId;

        // Registration runs inside the constructor, so creating a resolver already changes the
        // shared processScope.
        addVariablesMappingToProcessScope();
    }

    // Add the mapping to the process scope
    protected void addVariablesMappingToProcessScope() {
        // Never null: when the activity has no mapping node, this is an empty list, and it is
        // still stored below.
        List<VariableMappingRepresentation> variablesToMapList = retrieveSubProcessVariableMappingFromJsonRepresentation();
        Map<String, List<VariableMappingRepresentation>> variableMapping = processScope.getReusableFieldMapping();

        if (variablesToMapList != null) {
            List<VariableMappingRepresentation> mappingsByActivity = variableMapping.get(activityId);
            // only if the current activity doesn't have mapping assigned
            if (mappingsByActivity == null) {
                variableMapping.put(activityId, variablesToMapList);
            }
        }
    }

    /**
     * Builds a store-entity mapping from the named property. When variableType is "existing", the
     * name comes from existingVariable.mappedVariableName; otherwise it comes from
     * newVariableName. Jackson's path yields an empty string for an absent key, so a missing
     * entity or name makes this return null.
     */
    protected VariableScopeRepresentation retrieveStoreEntityVariableMapping(String property) {

        VariableScopeRepresentation mapping = null;
        JsonNode mappingNode = BpmnJsonConverterUtil.getProperty(property, activityJsonNode);
        if (mappingNode != null) {
            mappingNode = BpmnJsonConverterUtil.validateIfNodeIsTextual(mappingNode);

            Long dataModelId = mappingNode.path("mappedDataModel").asLong();
            String entity = mappingNode.path("mappedEntity").asText();
            String variableValueType = mappingNode.path("variableType").asText();

            String variableName = null;
            if ("existing".equals(variableValueType)) {
                variableName = mappingNode.path("existingVariable").path("mappedVariableName").asText();
            } else {
                variableName = mappingNode.path("newVariableName").asText();
            }

            if (dataModelId != null && StringUtils.isNotEmpty(entity) && StringUtils.isNotEmpty(variableName)) {
                mapping = new VariableScopeRepresentation();
                mapping.setMappedDataModel(dataModelId);
                mapping.setMappedEntity(entity);
                mapping.setMappedVariableName(variableName);
            }
        }

        return mapping;
    }

    protected List<VariableMappingRepresentation> retrieveSubProcessVariableMappingFromJsonRepresentation() {
        List<VariableMappingRepresentation> mappings = new ArrayList<>();

        // Both key spellings are accepted, and the lower-case one is checked first.
        JsonNode reusableVariableMappingNode = activityJsonNode.get("variablesmapping");
        if (reusableVariableMappingNode == null) {
            reusableVariableMappingNode = activityJsonNode.get("variablesMapping");
        }
        if (reusableVariableMappingNode != null) {
            // The value may be stored as JSON text, so it goes through validateIfNodeIsTextual,
            // and the result is checked for null again before iterating.
            reusableVariableMappingNode = BpmnJsonConverterUtil.validateIfNodeIsTextual(reusableVariableMappingNode);
            if (reusableVariableMappingNode != null) {
                for (JsonNode currentVariableMapping : reusableVariableMappingNode) {
                    VariableMappingRepresentation variable = new VariableMappingRepresentation();

                    JsonNode mappedVariableNode = currentVariableMapping.get("mappedVariable");
                    // An entry is kept only when mappedVariable is present and not JSON null. The
                    // in side and the out side are each optional and are filled in independently.
                    if (mappedVariableNode != null && !mappedVariableNode.isNull()) {
                        variable.setMappedVariable(mappedVariableNode.asText());

                        JsonNode inProcessVariableNode = currentVariableMapping.get("inProcessVariable");
                        if (inProcessVariableNode != null && !inProcessVariableNode.isNull()) {
                            variable.setInProcessVariable(inProcessVariableNode.asText());
                            // An entry with inProcessVariable is expected to carry inVariableType
                            // as well, since get returns null for an absent key; the same holds
                            // for the out pair below.
                            variable.setInVariableType(currentVariableMapping.get("inVariableType").asText());
                        }

                        JsonNode outProcessVariableNode = currentVariableMapping.get("outProcessVariable");
                        if (outProcessVariableNode != null && !outProcessVariableNode.isNull()) {
                            variable.setOutProcessVariable(outProcessVariableNode.asText());
                            variable.setOutVariableType(currentVariableMapping.get("outVariableType").asText());
                        }
                        mappings.add(variable);
                    }
                }
            }
        }

        return mappings;
    }

    /**
     * Override the process scope form variable with the form variable defined in the activity model.
     */
    protected void overrideProcessScopeFormVariableWithTheMappedFormVariable() {
        Map<String, List<FormScopeRepresentation>> formScopeRepresentationMap = processScope.getForms();
        Map<String, List<VariableMappingRepresentation>> reusableFieldMapping = processScope.getReusableFieldMapping();

        List<FormScopeRepresentation> currentTaskFormList = formScopeRepresentationMap.get(activityId);
        List<VariableMappingRepresentation> currentReusableFieldsMapping = reusableFieldMapping.get(activityId);

        // The mapping list exists because of the constructor, so only its emptiness and the
        // presence of forms for this activity are checked.
        if (!currentReusableFieldsMapping.isEmpty() && currentTaskFormList != null) {

            for (FormScopeRepresentation currentForm : currentTaskFormList) {

                for (VariableMappingRepresentation variable : currentReusableFieldsMapping) {
                    String mappedVariable = variable.getMappedVariable();
                    String outProcessVariable = variable.getOutProcessVariable();

                    List<FormFieldRepresentation> fieldVariables = currentForm.getFieldVariables();

                    // Mappings without an out variable leave fields untouched. For example,
                    // mappedVariable "amount" with outProcessVariable "orderAmount" turns the
                    // field with id "amount" into id and name "orderAmount".
                    if (fieldVariables != null && StringUtils.isNotEmpty(outProcessVariable)) {
                        for (FormFieldRepresentation fieldVariable : fieldVariables) {
                            if (fieldVariable.getId().equals(mappedVariable)) {

                                FormFieldRepresentation overriddenFieldVariable =
                                        new FormFieldRepresentation(fieldVariable);

                                overriddenFieldVariable.setName(outProcessVariable);
                                overriddenFieldVariable.setId(outProcessVariable);

                                // set replaces an element without changing the list's size, so it
                                // does not disturb the running for-each, and break leaves the loop
                                // right after.
                                fieldVariables.set(fieldVariables.indexOf(fieldVariable), overriddenFieldVariable);
                                // we don't expect the same field name to be defined
                                // multiple times in the same form, so we can just
                                // stop if we found the right variable
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Retrieve the execution variables defined in the {@link ProcessScope} model and update them
     * using the activity form variable and reusable variable mapping
     */
    protected void overrideProcessScopeExecutionVariableWithTheMappedExecutionVariable() {
        Map<String, List<VariableMappingRepresentation>> reusableFieldMapping = processScope.getReusableFieldMapping();

        List<VariableMappingRepresentation> currentReusableFieldsMapping = reusableFieldMapping.get(activityId);

        if (!currentReusableFieldsMapping.isEmpty()) {
            // Execution variables are looked up by the activity id, not by a root-process key.
            List<VariableScopeRepresentation> executionVariables = processScope.getExecutionVariables().get(activityId);

            if (executionVariables != null) {
                for (VariableMappingRepresentation variable : currentReusableFieldsMapping) {

                    for (VariableScopeRepresentation currentExecutionVariable : executionVariables) {
                        // Only the first execution variable matching a mapping is replaced. Its
                        // type is kept and only the name changes to the out process variable.
                        if (isMappingDefinedForThisField(variable, currentExecutionVariable)) {

                            VariableScopeRepresentation overriddenExecutionVariable =
                                    new VariableScopeRepresentation(variable.getOutProcessVariable(),
                                            currentExecutionVariable.getProcessVariableType());

                            executionVariables.set(executionVariables.indexOf(currentExecutionVariable), overriddenExecutionVariable);
                            break;
                        }
                    }
                }
            } else {
                // With no execution variables recorded for this activity yet, each mapping adds
                // one, and both its name and its type come from the mapping's out side.
                for (VariableMappingRepresentation variable : currentReusableFieldsMapping) {
                    VariableScopeRepresentation overriddenExecutionVariable =
                            new VariableScopeRepresentation(variable.getOutProcessVariable(), variable.getOutVariableType());
                    processScope.addExecutionVariable(activityId, overriddenExecutionVariable);
                }
            }
        }
    }

    /**
     * A match needs the execution variable's name to equal mappedVariable and the mapping to have
     * a non-empty out process variable; otherwise there is no name to rename to.
     */
    private boolean isMappingDefinedForThisField(VariableMappingRepresentation variable,
                                                 VariableScopeRepresentation currentExecutionVariable) {
        return currentExecutionVariable.getProcessVariableName().equals(variable.getMappedVariable())
               && variable.getOutProcessVariable() != null
               && !variable.getOutProcessVariable().isEmpty();
    }
}
