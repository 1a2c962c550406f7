package com.welvaren.service.editor.scope.resolve;

import com.welvaren.editor.constants.StencilConstants;
import com.welvaren.editor.json.converter.util.JsonConverterUtil.JsonLookupResult;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.scope.FormScopeRepresentation;
import com.welvaren.model.editor.scope.VariableScopeRepresentation;
import com.welvaren.service.exception.BadRequestException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to apply subprocess variables mappings to {@link ProcessScope}.
 * If the subprocess is owned by the process model being resolved than the subprocess out variable mapping is applied.
 * In this way the expected values of the subprocess variables are related to the expected values of the variables of the parent process .
 */
public class ProcessScopeSubProcessVariableMappingResolver implements StencilConstants {

    private static final String ID = "id";
    private static final String STENCIL = "stencil";
    private static final String ROOT_PROCESS = "__root__process__";
    private static final String RESOURCE_ID = "resourceId";
    private static final String PROPERTIES = "properties";
    private static final String CHILD_SHAPES = "childShapes";
    
    protected static final Logger logger = LoggerFactory.getLogger(ProcessScopeSubProcessVariableMappingResolver.class);
    protected ObjectMapper objectMapper = new ObjectMapper();

    private ProcessScope processScope;
    private Map<String, JsonLookupResult> activitiesInScope;
    /**
     * Keyed by the resourceId of each top-level shape that references a subprocess. Iteration
     * follows the model's childShapes order, and mappings are applied in that order.
     */
    private LinkedHashMap<String, JsonNode> subProcessVariablesMapping = new LinkedHashMap<>();

    /**
     * Parses the model JSON during construction, so an unparsable model fails here with a
     * BadRequestException before any mapping is applied.
     */
    public ProcessScopeSubProcessVariableMappingResolver(ProcessScope processScope, Map<String, JsonLookupResult> activitiesInScope) {
        this.processScope = processScope;
        this.activitiesInScope = activitiesInScope;

        setMappingsFromProcessJsonModel();
    }

    /**
     * Apply subprocess variables mapping using the out or in variables mapping according to the following rule:
     *  - If the subprocess is owned by the process model (i.e. it is visible) then apply the 'out' variable mapping. 
     *  - Otherwise apply the 'in' variable mapping.
     */
    public void applySubProcessMapping() {
        // The direction is chosen once for the whole model. A single collapsed subprocess among
        // the activities switches every stored mapping to the out direction. An empty activity map
        // takes the in branch.
        if (isSubProcessPresentInTheModel()) {
            applySubprocessOutMapping();
        } else {
            applySubprocessInMapping();
        }
    }
    
    /**
     * Returns on the first shape whose stencil id is "SubProcessCollapsed". Shapes without a
     * stencil or without a stencil id are skipped.
     */
    protected boolean isSubProcessPresentInTheModel() {
        for (JsonLookupResult activity : activitiesInScope.values()) {
            JsonNode stencilNode = activity.getJsonNode().get(STENCIL);
            if (stencilNode != null && stencilNode.has(ID)) {
                String stencilId = stencilNode.get(ID).asText();
                if ("SubProcessCollapsed".equals(stencilId)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    protected void applySubprocessOutMapping() {
        //Change Subprocess variables Id with the out Subprocess variables Id
        for (Map.Entry<String,JsonNode> mappingEntry : subProcessVariablesMapping.entrySet()) {
            if (mappingEntry.getValue() != null) {
                // Renames subprocess-side names (mappedVariable) to parent names
                // (outProcessVariable).
                applySubProcessVariablesMapping(mappingEntry, activitiesInScope, "mappedVariable", "outProcessVariable");
            }
        }
    }

    protected void applySubprocessInMapping() {
        //Change the in process variables Id with the Subprocess variables Id
        for (Map.Entry<String,JsonNode> mappingEntry : subProcessVariablesMapping.entrySet()) {
            if (mappingEntry.getValue() != null) {
                // Renames parent-side names (inProcessVariable) to subprocess names
                // (mappedVariable), the reverse of the out direction.
                applySubProcessVariablesMapping(mappingEntry, activitiesInScope, "inProcessVariable", "mappedVariable");
            }
        }
    }

    /**
     * Reads the json representation of the process definition stored in the process model and retrieves a list of 
     * all subprocesses variable mappings. Each mappings is a mapping between subprocess variables and parent process variables.
     * The mapping is stored in a LinkedHashMap in order to preserve the read sequence (i.e. the sequence as it is defined in the model).
     * The key is the id of the subprocess activity. 
     */
    protected void setMappingsFromProcessJsonModel() {

        ObjectNode objectNode = readModelJson(processScope.getModel().getModelEditorJson());
        // Only top-level shapes are scanned, not shapes nested in another shape's childShapes. A
        // shape that has a variablesmapping is expected to carry a resourceId.
        JsonNode nodeChildShapes = objectNode.get(CHILD_SHAPES);
        if (nodeChildShapes != null) {
            for (JsonNode child : nodeChildShapes) {
                JsonNode properties = child.get(PROPERTIES);
                if (properties != null) {
                    JsonNode subprocessreference = properties.get("subprocessreference");
                    if (subprocessreference != null) {
                        JsonNode mapping = subprocessreference.get("variablesmapping");
                        JsonNode id = child.get(RESOURCE_ID);
                        if (mapping != null) {
                            // A repeated resourceId replaces the earlier mapping but keeps its
                            // original position in the iteration order.
                            subProcessVariablesMapping.put(id.textValue(), mapping);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the specified mapping on all activities in the process model being resolved.
     *  
     * @param mappingEntry the mapping to be applied.
     * @param activitiesInScope the activities of the process model being resolved.
     * @param sourceFieldName represent the name of the field in the mapping (i.e. property of mappingEntry) that must be considered the source of the mapping.
     * @param destinationFieldName represent the name of the field in the mapping (i.e. property of mappingEntry) that must be considered the destination of the mapping. 
     */
    protected void applySubProcessVariablesMapping(Map.Entry<String, JsonNode> mappingEntry,
                                                   Map<String, JsonLookupResult> activitiesInScope,
                                                   String sourceFieldName,
                                                   String destinationFieldName) {

        // Form fields and execution variables are held in separate lists, so each receives the
        // same mapping independently.
        applyMappingToFormFields(mappingEntry, activitiesInScope, sourceFieldName, destinationFieldName);
        applyMappingToProcessVariables(mappingEntry, sourceFieldName, destinationFieldName);
    }
    
    /**
     * Change the fields that represent a Process variable.
     */
    protected void applyMappingToProcessVariables(Map.Entry<String, JsonNode> mappingEntry,
                                                  String sourceFieldName,
                                                  String destinationFieldName) {
        // Only execution variables under the root-process key are rewritten. When that key is
        // absent, the empty list is never stored, so nothing is renamed.
        List<VariableScopeRepresentation> executionVariables = processScope.getExecutionVariables().get(ROOT_PROCESS);
        if (executionVariables == null) {
            executionVariables = new LinkedList<>();
        }
        for (JsonNode jsonNode : mappingEntry.getValue()) {
            // Each mapping element must carry both fields as text nodes.
            String inProcessVariable = jsonNode.get(sourceFieldName).textValue();
            String destination = jsonNode.get(destinationFieldName).textValue();
            // Elements are swapped with set, which keeps the list size, so the for-each can
            // continue. The outer loop walks mapping elements, so a later element sees names
            // written by an earlier one. For example, with a→b followed by b→c, a variable named a
            // ends up as c.
            for (VariableScopeRepresentation variable : executionVariables) {
                if (inProcessVariable.equals(variable.getProcessVariableName())) {
                    VariableScopeRepresentation overriddenExecutionVariable = new VariableScopeRepresentation(destination, variable.getProcessVariableType());
                    executionVariables.set(executionVariables.indexOf(variable), overriddenExecutionVariable);
                }
            }
        }
    }
    
    /**
     * Change the fields that represent a Form Variable.
     */
    protected void applyMappingToFormFields(Map.Entry<String, JsonNode> mappingEntry,
                                            Map<String, JsonLookupResult> activitiesInScope,
                                            String sourceFieldName,
                                            String destinationFieldName) {

        // Forms are looked up by each activity's resourceId, which every activity node must
        // contain as text.
        for (JsonLookupResult activity : activitiesInScope.values()) {
            String resourceId = activity.getJsonNode().get(RESOURCE_ID).textValue();
            Map<String, List<FormScopeRepresentation>> formScopeRepresentationMap = processScope.getForms();
            List<FormScopeRepresentation> currentTaskFormList = formScopeRepresentationMap.get(resourceId);

            if (currentTaskFormList != null) {
                for (FormScopeRepresentation currentForm : currentTaskFormList) {

                    List<FormFieldRepresentation> fieldVariables = currentForm.getFieldVariables();

                    if (fieldVariables != null) {
                        for (JsonNode jsonNode : mappingEntry.getValue()) {
                            String source = jsonNode.get(sourceFieldName).textValue();
                            String destination = jsonNode.get(destinationFieldName).textValue();

                            for (FormFieldRepresentation fieldVariable : fieldVariables) {
                                if (fieldVariable.getId() != null &&
                                        fieldVariable.getId().equals(source)) {
                                    // A copy replaces the original in the list, so the original
                                    // object keeps its old name and id. The copy's name and id
                                    // both take the destination value.
                                    FormFieldRepresentation overriddenFieldVariable =
                                            new FormFieldRepresentation(fieldVariable);

                                    overriddenFieldVariable.setName(destination);
                                    overriddenFieldVariable.setId(destination);

                                    fieldVariables.set(fieldVariables.indexOf(fieldVariable), overriddenFieldVariable);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    protected ObjectNode readModelJson(String modelJson) {
        ObjectNode editorJsonNode = null;
        try {
            // A root that is not a JSON object fails the cast and is reported the same way as
            // malformed JSON.
            editorJsonNode = (ObjectNode) objectMapper.
                    readTree(modelJson);
        } catch (Exception e) {
            logger.error("Error reading BPMN json", e);
            throw new BadRequestException("Error reading BPMN json");
        }
        return editorJsonNode;
    }
}
