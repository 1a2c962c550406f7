package com.welvaren.service.runtime.fieldexpression;

import com.welvaren.model.component.SimpleContentTypeMapper;
import com.welvaren.service.runtime.RelatedContentService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

/**
 * Interface definition for objects that must be kept up to date with a variable expression(s) based on values of fields of a {@link FormDefinitionRepresentation}
 */
public interface ValueExpression {
    
    /**
     * Returns a list with all required field ids involved in one or more variable expressions
     * @return a list ID's of fields that are part of a variable expression
     */
    List<String> getRequiredFieldIds();
    
    /**
     * It applies a rest call using the field and the value if available.
     * The service that allows to complete field with a rest call is only available from a task instance. 
     *
     * @param fieldValues
     *            a mapping from field names to field values to transform into the variable expression (see {@link FormValueExpression#apply(Map, Map, String, String, RelatedContentService, SimpleContentTypeMapper, ObjectMapper)} for a more detailed explanation)
     * @param variableTypes map of the types of each process variable
     * @param processInstanceId id of the process
     * @param taskId id of the task
     * @param relatedContentService service to sync related content items with the alfresco repository
     * @param contentTypeMapper mapper to identify the type of a content item returned by the Alfresco repository
     * @param objectMapper JSON object mapper to transform values into JSON nodes
     */
    void apply(Map<String, Object> fieldValues, Map<String, String> variableTypes, String processInstanceId, String taskId,
            RelatedContentService relatedContentService, SimpleContentTypeMapper contentTypeMapper, ObjectMapper objectMapper);

    /**
     * It syncs the field and the related values and then it creates or updates the variable expression for the field. 
     *
     * @param values
     *            a mapping from field names to field values to transform into the variable expression (see {@link FormValueExpression#apply(Map, Map, String, String, RelatedContentService, SimpleContentTypeMapper, ObjectMapper)} for a more detailed explanation)
     * @param processVariableTypes map of the types of each process variable
     * @param processInstanceId id of the process
     * @param relatedContentService service to sync related content items with the alfresco repository
     * @param contentTypeMapper mapper to identify the type of a content item returned by the Alfresco repository
     * @param objectMapper JSON object mapper to transform values into JSON nodes
     */
    void apply(Map<String, Object> values, Map<String, String> processVariableTypes, String processInstanceId,
            RelatedContentService relatedContentService, SimpleContentTypeMapper contentTypeMapper, ObjectMapper objectMapper);

}
