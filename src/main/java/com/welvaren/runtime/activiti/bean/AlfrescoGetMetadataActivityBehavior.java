/*
 * Reads metadata of a document attached to the process and copies selected properties into process
 * variables. The task field "inputSourceField" names the variable holding the content. The
 * "metaDataMapping" extension elements say which properties go to which variables. The assignee id
 * from the base class is the user the metadata is fetched for. Only the first content item is
 * read, and an empty list ends the step without touching any variable.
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

@Component("AlfrescoGetMetadataActivityBehavior")
public class AlfrescoGetMetadataActivityBehavior extends ContentBaseActivityBehavior {

    /**
     * Key of the extension elements that map document properties to variables; the metadata
     * delegate and the put behavior use the same key.
     */
    protected static final String   EXPRESSION_METADATA_MAPPING     = "metaDataMapping";
    protected static final String   EXPRESSION_INPUT_SOURCE_FIELD   = "inputSourceField";

    public AlfrescoGetMetadataActivityBehavior(FormRepository formRepository, RepositoryService repositoryService,
                    ObjectMapper objectMapper, RelatedContentService relatedContentService, RelatedContentProcessor relatedContentProcessor,
                    HistoryService historyService, UserIdRetrieverSelector userIdRetrieverSelector, AlfrescoMetadataProcessor alfrescoMetadataProcessor) {
        super(formRepository, repositoryService, objectMapper, relatedContentService, relatedContentProcessor, historyService, userIdRetrieverSelector, alfrescoMetadataProcessor);
    }

    @Override
    protected void performAction(DelegateExecution execution) {

        String inputSourceFieldVariableName = ContentTaskUtil.getValue(execution, EXPRESSION_INPUT_SOURCE_FIELD);
        Map<String, List<ExtensionElement>> extensionElementsMap = ContentTaskUtil.getExtensionElements(execution, repositoryService);
        List<ExtensionElement> metaDataMapping = extensionElementsMap.get(EXPRESSION_METADATA_MAPPING);

        // Only index 0 of this list is used below, so any further items are ignored.
        List<RelatedContent> relatedContentList = ContentTaskUtil.getRelatedContent(execution, inputSourceFieldVariableName, relatedContentService);
        Long userId = getAssigneeId(execution);

        if (!relatedContentList.isEmpty()) {
            RelatedContent content = relatedContentList.get(0);

            // Starts empty so that, if the connector fails for a reason other than authorization,
            // the mapping step still runs with no properties to copy.
            Map<String, Object> documentMetadataProperties = new HashMap<String, Object>();
            try {
                documentMetadataProperties = relatedContentProcessor.getContentMetadata(userId, relatedContentList.get(0));

            } catch (AlfrescoConnectorException ae) {
                if (ae.isAuthorizationRelated()) {
                    // The content's source is reported with the failure, the same way the put
                    // behavior reports the item it was writing.
                    throw new ContentTaskAuthorizationException(ae, content.getSource());
                }

            }
            // Runs after the try block, so the mapping is applied whether the map was filled or
            // left empty.
            ContentTaskUtil.assignMetadataToVariable(execution, documentMetadataProperties, metaDataMapping);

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

}
