/*
 * Writes process values back to documents as metadata. createExtraPropertiesMap reads the
 * "metaDataMapping" extension elements, looks up each mapped process variable or form field and
 * converts its value to the declared property type. performAction then sends that one map to every
 * content item named by the "inputSourceField" variable, acting as the task assignee.
 * Authorization failures are reported against the source of the item being processed, and other
 * connector errors are rethrown.
 */
package com.welvaren.runtime.activiti.bean;

import com.welvaren.alfrescoconnector.exception.AlfrescoConnectorException;
import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.repository.runtime.FormRepository;
import com.welvaren.runtime.activiti.ContentBaseActivityBehavior;
import com.welvaren.runtime.activiti.ContentTaskAuthorizationException;
import com.welvaren.runtime.activiti.bean.userlookup.UserIdRetrieverSelector;
import com.welvaren.service.runtime.AlfrescoMetadataProcessor;
import com.welvaren.service.runtime.RelatedContentProcessor;
import com.welvaren.service.runtime.RelatedContentService;
import com.welvaren.util.ContentTaskUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.engine.HistoryService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.delegate.DelegateExecution;
import org.springframework.stereotype.Component;

@Component("AlfrescoPutMetadataActivityBehavior")
public class AlfrescoPutMetadataActivityBehavior extends ContentBaseActivityBehavior {

    protected static final String   EXPRESSION_INPUT_SOURCE_FIELD   = "inputSourceField";

    public AlfrescoPutMetadataActivityBehavior(FormRepository formRepository, RepositoryService repositoryService,
                    ObjectMapper objectMapper, RelatedContentService relatedContentService, RelatedContentProcessor relatedContentProcessor,
                    HistoryService historyService, UserIdRetrieverSelector userIdRetrieverSelector, AlfrescoMetadataProcessor alfrescoMetadataProcessor) {
        super(formRepository, repositoryService, objectMapper, relatedContentService, relatedContentProcessor, historyService, userIdRetrieverSelector, alfrescoMetadataProcessor);
    }

    @Override
    protected void performAction(DelegateExecution execution) {

        String inputSourceFieldVariableName = ContentTaskUtil.getValue(execution, EXPRESSION_INPUT_SOURCE_FIELD);

        List<RelatedContent> relatedContentList = ContentTaskUtil.getRelatedContent(execution, inputSourceFieldVariableName, relatedContentService);
        Long userId = getAssigneeId(execution);

        Map<String, Object> extraProperties = createExtraPropertiesMap(execution);

        // Tracks the source of the item being written so an authorization failure names the right
        // one; items before the failing one have already been updated.
        String account = null;
        try {
            // An empty list makes no calls, and the step has no effect.
            for (RelatedContent relatedContent : relatedContentList) {
                account = relatedContent.getSource();
                relatedContentProcessor.putContentMetadata(userId, relatedContent, extraProperties);
            }

        } catch (AlfrescoConnectorException ae) {
            if (ae.isAuthorizationRelated()) {
                throw new ContentTaskAuthorizationException(ae, account);
            } else {
                throw ae;
            }
        }

    }

    @Override
    protected String getTaskName() {
        return "Identity Service Authorization";
    }

    @Override
    protected String getFormName() {
        return "___ACTIVITI_IDENTITY_SERVICE_AUTHORIZATION_FORM";
    }

    @Override
    protected String getAuthenticationFieldType() {
        return "identity-service-authenticator";
    }

    /**
     * Builds a map from document property name to converted value, where processVariable wins over
     * formField when both are set. Example: fileProperty="my:amount", formField="amount",
     * propertyType="int" and variable amount=5 give {my:amount: convertValue(5, "int")}. Mappings
     * that lack a file property or a variable name, and variables that are null, are skipped, so
     * the map may be empty. A later mapping with the same fileProperty replaces an earlier one.
     */
    protected Map<String, Object> createExtraPropertiesMap(DelegateExecution execution) {
        Map<String, Object> extraProperties = new HashMap<String, Object>();

        Map<String, List<ExtensionElement>> extensionElementsMap = ContentTaskUtil.getExtensionElements(execution, repositoryService);
        List<ExtensionElement> metaDataMapping = extensionElementsMap.get(AlfrescoGetMetadataDelegate.META_DATA_MAPPING);

        if (metaDataMapping != null && !metaDataMapping.isEmpty()) {

            for (ExtensionElement mapping : metaDataMapping) {

                // All four attributes are read only in the modeler namespace, so an attribute
                // declared in another namespace is not picked up.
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

                // Empty strings count as missing, so a mapping with fileProperty="" contributes
                // nothing.
                if (fileProperty != null && !fileProperty.isEmpty() && processVariableName != null && !processVariableName.isEmpty()) {

                    Object foundValue = execution.getVariable(processVariableName);

                    if (foundValue != null) {
                        // propertyType may be null; how that case is converted is left to the
                        // metadata processor.
                        extraProperties.put(fileProperty, alfrescoMetadataProcessor.convertValue(foundValue, propertyType));
                    }
                }

            }
        }

        return extraProperties;
    }

}
