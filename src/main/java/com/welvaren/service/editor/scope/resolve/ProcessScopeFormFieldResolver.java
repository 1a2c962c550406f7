/*
 * Collects form-field-to-variable mappings from one activity's JSON and merges them into the
 * process scope's per-activity mapping table. retrieveFieldsByProperty reads the mapping array
 * stored under a named property and turns each usable entry into a VariableScopeRepresentation,
 * and addFieldsToProcessScopeVariableMap stores the result under the activityId given to the
 * constructor, so the three constructor values must describe the same activity.
 */
package com.welvaren.service.editor.scope.resolve;

import com.welvaren.editor.constants.StencilConstants;
import com.welvaren.editor.json.converter.BpmnJsonConverterUtil;
import com.welvaren.model.editor.scope.VariableScopeRepresentation;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ProcessScopeFormFieldResolver implements StencilConstants {

    private JsonNode activityJsonNode;
    private ProcessScope processScope;
    private String activityId;

    /**
     * The resolver extracts form field to variable mappings found within the given activityJsonNode
     * and adds them to the given processScope under the given activityId.
     */
    public ProcessScopeFormFieldResolver(JsonNode activityJsonNode, ProcessScope processScope, String activityId) {
        this.activityJsonNode = activityJsonNode;
        this.processScope = processScope;
        this.activityId = activityId;
    }

    /**
     * Merges the mappings into the list keyed by activityId, keeping each mapped variable name
     * once: existing [a] plus new [a, b, b] gives [a, b], because each added mapping is checked
     * against the growing list.
     */
    protected void addFieldsToProcessScopeVariableMap(String property) {
        // Extract the fields of the primary activity Json in a temporary list
        List<VariableScopeRepresentation> variablesMapped = retrieveFieldsByProperty(property);

        // Extract the main field to variable mapping from the process scope
        Map<String, List<VariableScopeRepresentation>> fieldsVariableByActivityId = processScope.getFieldToVariableMappings();

        if (variablesMapped != null) {
            List<VariableScopeRepresentation> mappingsByActivity = fieldsVariableByActivityId.get(activityId);

            // With no list yet, the new list itself is stored, even when empty and without
            // removing duplicates inside it, and later calls append to that same list object.
            if (mappingsByActivity == null) {
                fieldsVariableByActivityId.put(activityId, variablesMapped);
            } else if (variablesMapped.size() > 0) {
                for (VariableScopeRepresentation mapping : variablesMapped) {
                    boolean found = false;
                    for (VariableScopeRepresentation existingMapping : mappingsByActivity) {
                        // A null name on either side never counts as a match, so such a mapping is
                        // appended.
                        if (existingMapping.getMappedVariableName() != null && mapping.getMappedVariableName() != null && existingMapping
                                .getMappedVariableName().equals(mapping.getMappedVariableName())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        mappingsByActivity.add(mapping);
                    }
                }
            }
        }
    }

    /**
     * Returns a new list, empty when the property is absent; an entry is kept only if it has a
     * non-null formField with a non-null id, a mapped data model, and non-empty entity and
     * variable names, and the form field id itself is not copied into the mapping.
     */
    protected List<VariableScopeRepresentation> retrieveFieldsByProperty(String property) {
        List<VariableScopeRepresentation> mappings = new ArrayList<VariableScopeRepresentation>();

        JsonNode mappingsNode = BpmnJsonConverterUtil.getProperty(property, activityJsonNode);
        if (mappingsNode != null) {
            mappingsNode = BpmnJsonConverterUtil.validateIfNodeIsTextual(mappingsNode);
            for (JsonNode mappingNode : mappingsNode) {
                VariableScopeRepresentation mapping = new VariableScopeRepresentation();
                JsonNode formFieldNode = mappingNode.path("formField");
                if (formFieldNode.isMissingNode() == false && !formFieldNode.isNull()) {
                    JsonNode formFieldIdNode = formFieldNode.path("id");
                    if (formFieldIdNode.isMissingNode() == false && !formFieldIdNode.isNull()) {

                        // Absent keys read as 0 for the data model and as an empty string for the
                        // text values, so a missing entity or variable name fails the check below.
                        mapping.setMappedDataModel(mappingNode.path("mappedDataModel").asLong());
                        mapping.setMappedEntity(mappingNode.path("mappedEntity").asText());
                        mapping.setMappedColumn(mappingNode.path("mappedColumn").asText());
                        mapping.setMappedVariableName(mappingNode.path("mappedVariableName").asText());

                        if (mapping.getMappedDataModel() != null && StringUtils.isNotEmpty(mapping.getMappedEntity()) && StringUtils.
                                isNotEmpty(mapping.getMappedVariableName()))
                        {
                            mappings.add(mapping);
                        }
                    }
                }
            }
        }
        return mappings;
    }

}
