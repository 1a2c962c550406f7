/*
 * Static helpers for code running inside an Activiti execution. They read string-valued field
 * expressions, page through related content stored for a process instance, and fetch the BPMN
 * extension elements of the current activity. They also map between document metadata and process
 * variables, in both directions. extractExtraProperties reads a JSON mapping list from the
 * metaDataMapping field and turns process variable values into file properties.
 * assignMetadataToVariable reads mappings from extension elements and writes document property
 * values into process variables. Both convert each value with VariableConverter according to the
 * mapping's propertyType.
 */
package com.welvaren.util;

import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.service.runtime.AlfrescoMetadataProcessor;
import com.welvaren.service.runtime.RelatedContentService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.engine.ActivitiException;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateHelper;
import org.activiti.engine.delegate.Expression;
import org.springframework.data.domain.Page;

public final class ContentTaskUtil {

    public static final String IDENTITY_SERVICE_AUTHORIZATION_TASK_NAME = "Identity Service Authorization";
    public static final String IDENTITY_SERVICE_AUTHORIZATION_FORM_NAME = "___ACTIVITI_IDENTITY_SERVICE_AUTHORIZATION_FORM";
    public static final String IDENTITY_SERVICE_AUTHENTICATOR_FIELD_TYPE = "identity-service-authenticator";

    private static final String EXPRESSION_METADATA_MAPPING = "metaDataMapping";

    private static final int CONTENT_FETCH_PAGE_SIZE = 50;

    /**
     * Returns null when the current activity defines no field with this name; otherwise the
     * field's expression is resolved against the execution.
     */
    public static String getValue(DelegateExecution execution, String name) {
        String value = null;
        Expression pathExpression = DelegateHelper.getFieldExpression(execution, name);
        if (pathExpression != null) {
            value = getOptionalExpressionAsString(pathExpression, execution);
        }

        return value;
    }

    /**
     * A null result gives null and a String is returned as is; a value of any other type raises
     * IllegalArgumentException naming the expression text.
     */
    public static String getOptionalExpressionAsString(Expression expression, DelegateExecution execution) {
        Object value = expression.getValue(execution);

        if (value instanceof String) {
            return (String) value;
        } else if (value != null) {
            throw new IllegalArgumentException("Expression does not resolve to a string or is null: " + expression.getExpressionText());
        }

        return null;
    }

    /**
     * Returns an empty list without calling the service when the variable name is null. Otherwise
     * the loop always fetches page 0 and keeps fetching while the last page reports a next one.
     * Example: 120 items arrive as pages 0, 1 and 2 holding 50, 50 and 20.
     */
    public static List<RelatedContent> getRelatedContent(DelegateExecution execution, String contentContainerVariableName,
                                                         RelatedContentService relatedContentService) {
        List<RelatedContent> relatedContentList = new ArrayList<>();
        if (contentContainerVariableName != null) {
            Page<RelatedContent> page = null;
            int pageNumber = 0;

            while (page == null || page.hasNext()) {
                page = relatedContentService.getFieldContentForProcessInstance(execution.getProcessInstanceId(),
                        contentContainerVariableName, CONTENT_FETCH_PAGE_SIZE, pageNumber);
                relatedContentList.addAll(page.getContent());
                pageNumber++;
            }
            return relatedContentList;
        }
        return relatedContentList;
    }

    /**
     * Uses the same paging as getRelatedContent, but over the content of all fields of the process
     * instance.
     */
    public static List<RelatedContent> getProcessRelatedContent(DelegateExecution execution, RelatedContentService relatedContentService) {
        List<RelatedContent> relatedContentList = new ArrayList<>();
        Page<RelatedContent> page = null;
        int pageNumber = 0;

        while (page == null || page.hasNext()) {
            page = relatedContentService.getAllFieldContentForProcessInstance(execution.getProcessInstanceId(), CONTENT_FETCH_PAGE_SIZE, pageNumber);
            relatedContentList.addAll(page.getContent());
            pageNumber++;
        }

        return relatedContentList;
    }

    /**
     * Loads the BPMN model of the execution's process definition and returns the extension
     * elements of the current activity's flow element, grouped by element name.
     */
    public static Map<String, List<ExtensionElement>> getExtensionElements(DelegateExecution execution, RepositoryService repositoryService) {
        BpmnModel bpmnModel = repositoryService.getBpmnModel(execution.getProcessDefinitionId());
        FlowElement flowElement = bpmnModel.getFlowElement(execution.getCurrentActivityId());
        return flowElement.getExtensionElements();
    }

    /**
     * Entries with null values are dropped; every other value becomes its String.valueOf form.
     */
    public static Map<String, String> extractExtraPropertiesAsStringValues(DelegateExecution execution, ObjectMapper objectMapper,
                                                                           AlfrescoMetadataProcessor alfrescoMetadataProcessor) {
        Map<String, Object> extraProperties = extractExtraProperties(execution, objectMapper, alfrescoMetadataProcessor);

        Map<String, String> extraPropertiesAsStringValues = new HashMap<>();

        for (String key : extraProperties.keySet()) {
            Object value = extraProperties.get(key);
            if (value != null) {
                extraPropertiesAsStringValues.put(key, String.valueOf(value));
            }
        }

        return extraPropertiesAsStringValues;
    }

    /**
     * Expects the metaDataMapping field to hold a JSON array of objects with fileProperty,
     * propertyType and an optional processVariable or formField object carrying an id. An entry is
     * skipped when fileProperty is empty, when no variable name is found, or when the variable's
     * value is null. Example: an entry with fileProperty title, propertyType string and
     * processVariable id docTitle maps title to the converted value of docTitle. A failure in
     * parsing, casting or conversion is rethrown as ActivitiException.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Map<String, Object> extractExtraProperties(DelegateExecution execution, ObjectMapper objectMapper,
                                                             AlfrescoMetadataProcessor alfrescoMetadataProcessor) {
        Map<String, Object> extraProperties = new HashMap<String, Object>();
 
        // metadata defined in property mappings
        Expression metaDataMappingExpression = DelegateHelper.getFieldExpression(execution, EXPRESSION_METADATA_MAPPING);
        if (metaDataMappingExpression != null) {
            // This cast sits outside the try block, so a non-string value raises
            // ClassCastException without being wrapped.
            String metaDataMappingString = (String) metaDataMappingExpression.getValue(execution);
            if (metaDataMappingString != null) {
                try {
                    List<Map> metaDataMappingValues = (List<Map>) objectMapper.readValue(metaDataMappingString, List.class);
    
                    for (Map mapping : metaDataMappingValues) {
                    
                        String fileProperty = (String) mapping.get("fileProperty");
                        String propertyType = (String) mapping.get("propertyType");
        
                        // read the value from either the form field id or the process variable name
                        Map processVariable = (Map) mapping.get("processVariable");
                        Map formField = (Map) mapping.get("formField");
                        String processVariableName = null;
                        if (formField != null) {
                            processVariableName = (String) formField.get("id");
                        }
                        // Checked after formField, so a process variable id wins when both are
                        // present.
                        if (processVariable != null) {
                            processVariableName = (String) processVariable.get("id");
                        }  
        
                        if (fileProperty != null && !fileProperty.isEmpty()) {
                            if (processVariableName != null && !processVariableName.isEmpty()) {
                                Object foundValue = execution.getVariable(processVariableName);
                                if (foundValue != null) {
                                    extraProperties.put(fileProperty, VariableConverter.convertValue(foundValue, propertyType));
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    throw new ActivitiException("Metadata property mappings could not be processed" , ex);
                }
            }
        }
        return extraProperties;
    }
    
    /**
     * Reads four attributes in the modeler namespace from each mapping element, with the
     * processVariable attribute taking precedence over formField. A variable is set only when a
     * name was found and the document metadata holds a non-null value for fileProperty; that value
     * is converted by propertyType first.
     */
    public static void assignMetadataToVariable(DelegateExecution execution, Map<String, Object> documentMetadataProperties, List<ExtensionElement> metaDataMapping) {
        for (ExtensionElement mapping : metaDataMapping) {

            String fileProperty = mapping.getAttributeValue("http://welvaren.com/modeler", "fileProperty");
            String processVariable = mapping.getAttributeValue("http://welvaren.com/modeler", "processVariable");
            String formField = mapping.getAttributeValue("http://welvaren.com/modeler", "formField");
            String propertyType = mapping.getAttributeValue("http://welvaren.com/modeler", "propertyType");

            String processVariableName = null;
            if (formField != null) {
                processVariableName = formField;
            }
            if (processVariable != null) {
                processVariableName = processVariable;
            }

            if (processVariableName != null && documentMetadataProperties.get(fileProperty) != null) {
                execution.setVariable(processVariableName, VariableConverter.convertValue(documentMetadataProperties.get(fileProperty), propertyType));
            }
        }
    }
}
