/*
 * Shared helpers for delegates that publish or read content together with metadata. There are two
 * ways to build a map from file property names to converted process-variable values: one reads a
 * JSON field and the other reads BPMN extension elements. There are also lookups of related
 * content for a process instance. Both map builders read variables from the execution and convert
 * them through a metadata processor that is resolved from the task's "alfrescoMetadataProcessor"
 * field and cached on the delegate instance.
 */
package com.welvaren.runtime.activiti;

import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.service.runtime.AlfrescoMetadataProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.engine.ActivitiException;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateHelper;
import org.activiti.engine.delegate.Expression;
import org.springframework.data.domain.Page;

/**
 * Base class for tasks doing work in interaction with data coming from Alfresco
 */
public abstract class AlfrescoBaseDelegate extends KickstartGenericPublishDelegate {

    protected Expression alfrescoMetadataProcessor;
    /**
     * Set on the first non-null resolution and then reused for every later execution handled by
     * this delegate instance, even if the field expression would resolve differently.
     */
    protected AlfrescoMetadataProcessor cachedAlfrescoMetadataProcessor;

    /**
     * Creates an extra properties map from the "metaDataMapping" field of the current task.
     */
    protected Map<String, Object> createExtraPropertiesMap(DelegateExecution execution) {
        Map<String, Object> extraProperties = new HashMap<String, Object>();

        Expression metaDataMappingExpression = DelegateHelper.getFieldExpression(execution, "metaDataMapping");
        if (metaDataMappingExpression != null) {
            String metaDataMappingString = (String) metaDataMappingExpression.getValue(execution);
            if (metaDataMappingString != null) {
                try {
                    // The field value is a JSON array of mapping objects, each with fileProperty,
                    // propertyType and optional processVariable and formField objects that carry
                    // an id.
                    List<Map> metaDataMappingValues = objectMapper.readValue(metaDataMappingString, List.class);
                    for (Map mapping : metaDataMappingValues) {

                        String fileProperty = (String) mapping.get("fileProperty");
                        String propertyType = (String) mapping.get("propertyType");
                        Map processVariable = (Map) mapping.get("processVariable");
                        Map formField = (Map) mapping.get("formField");

                        String processVariableName = null;
                        if (formField != null) {
                            processVariableName = (String) formField.get("id");
                        }
                        // processVariable is assigned last, so it wins when both are present:
                        // formField {id:"a"} together with processVariable {id:"b"} reads variable
                        // "b".
                        if (processVariable != null) {
                            processVariableName = (String) processVariable.get("id");
                        }

                        // Check for valid configuration and entered values
                        if (fileProperty != null && !fileProperty.isEmpty()) {
                            if (processVariableName != null && !processVariableName.isEmpty()) {
                                Object foundValue = execution.getVariable(processVariableName);
                                // Mappings whose variable is unset or null add no entry, so only
                                // non-null source values reach the converter.
                                if (foundValue != null) {
                                    extraProperties.put(fileProperty,
                                            getCachedAlfrescoMetadataProcessor(execution).convertValue(foundValue, propertyType));
                                }
                            }
                        }
                    }

                } catch (Exception ex) {
                    // Any failure in the block is wrapped here, including malformed JSON, an
                    // unexpected value type in a mapping, or a conversion error, so the whole map
                    // fails rather than one mapping being skipped.
                    throw new ActivitiException("Metadata property mappings could not be processed", ex);
                }
            }

        }
        return extraProperties;
    }

    /**
     * Creates an extra properties map from the "metaDataMapping" extension elements of the current task.
     */
    protected Map<String, Object> createExtraPropertiesMap(DelegateExecution execution, RepositoryService repositoryService) {
        Map<String, Object> extraProperties = new HashMap<String, Object>();

        Map<String, List<ExtensionElement>> extensionElementsMap = getExtensionElements(execution, repositoryService);
        List<ExtensionElement> metaDataMapping = extensionElementsMap.get("metaDataMapping");

        if (metaDataMapping != null && !metaDataMapping.isEmpty()) {

            for (ExtensionElement mapping : metaDataMapping) {
                // Attributes are read in the modeler's namespace, and the same precedence and skip
                // rules apply as for the JSON form. Conversion errors here are not wrapped into an
                // ActivitiException.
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

                if (fileProperty != null && !fileProperty.isEmpty() && processVariableName != null && !processVariableName.isEmpty()) {
                    Object foundValue = execution.getVariable(processVariableName);
                    if (foundValue != null) {
                        extraProperties.put(fileProperty, getCachedAlfrescoMetadataProcessor(execution).convertValue(foundValue, propertyType));
                    }
                }
            }
        }

        return extraProperties;
    }

    /**
     * Returns all {@link RelatedContent} objects of the given file field in the given process instance.
     */
    protected List<RelatedContent> getFileReference(DelegateExecution execution, String fileFieldVariableName) {
        List<RelatedContent> relatedContentList = new ArrayList<RelatedContent>();
        // A null field name yields an empty list without any query.
        if (fileFieldVariableName != null) {

            Page<RelatedContent> page = null;
            int pageNumber = 0;
            // Pages of 50 are fetched until one reports no next page; for example, 120 items take
            // pages 0, 1 and 2 with 50, 50 and 20 entries. The first pass always runs because page
            // starts as null.
            while (page == null || page.hasNext()) {

                page = getRelatedContentService(execution).getFieldContentForProcessInstance(execution.getProcessInstanceId(), fileFieldVariableName, 50, pageNumber);
                relatedContentList.addAll(page.getContent());
                pageNumber++;
            }
            return relatedContentList;

        } else {
            return relatedContentList;
        }
    }

    /**
     * Returns the first page of {@link RelatedContent} objects related to the given process instance.
     */
    protected List<RelatedContent> getFileReference(DelegateExecution execution) {
        List<RelatedContent> relatedContentList = new ArrayList<RelatedContent>();
        Page<RelatedContent> page = null;
        int pageNumber = 0;
        if (page == null || page.hasNext()) {

            // A single request for page 0 with up to 50 entries; later pages are not fetched.
            page = getRelatedContentService(execution).getAllFieldContentForProcessInstance(execution.getProcessInstanceId(), 50, pageNumber);
            relatedContentList.addAll(page.getContent());
            pageNumber++;
            return relatedContentList;

        } else {
            return relatedContentList;
        }
    }

    protected AlfrescoMetadataProcessor getCachedAlfrescoMetadataProcessor(DelegateExecution execution) {
        Expression alfrescoMetadataProcessorExpression = DelegateHelper.getFieldExpression(execution, "alfrescoMetadataProcessor");
        // The field expression is looked up on every call but evaluated only while nothing is
        // cached. When the task has no such field and nothing is cached, null is returned.
        if (cachedAlfrescoMetadataProcessor == null && alfrescoMetadataProcessorExpression != null) {
            cachedAlfrescoMetadataProcessor = (AlfrescoMetadataProcessor) alfrescoMetadataProcessorExpression.getValue(execution);
        }
        return cachedAlfrescoMetadataProcessor;
    }
}
