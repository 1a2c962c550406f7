/*
 * Deprecated JavaDelegate form of the get-metadata step. It reads the first content item named by
 * the optional "inputSourceField" field, fetches its metadata for the publish user and copies
 * properties into variables as the "metaDataMapping" extension elements direct. Services are
 * field-injected and handed to the base delegate through the overridden getters, which ignore
 * their execution argument. Unlike the activity behavior, it catches no connector exception, so
 * any failure propagates to the engine.
 */
package com.welvaren.runtime.activiti.bean;

import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.editor.json.converter.user.PublishAsUserElementInfo;
import com.welvaren.editor.json.converter.user.UserElementInfo;
import com.welvaren.runtime.activiti.AlfrescoBaseDelegate;
import com.welvaren.runtime.activiti.bean.userlookup.SpecificUserIdRetriever;
import com.welvaren.service.runtime.RelatedContentProcessor;
import com.welvaren.service.runtime.RelatedContentService;
import com.welvaren.util.ContentTaskUtil;

import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.engine.HistoryService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateHelper;
import org.activiti.engine.delegate.Expression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Deprecated
@Component("activiti_alfrescoGetMetadataDelegate")
public class AlfrescoGetMetadataDelegate extends AlfrescoBaseDelegate {

    private static final Logger logger                   = LoggerFactory.getLogger(AlfrescoGetMetadataDelegate.class);

    /**
     * Public so the put-metadata behavior can look up the same extension elements key.
     */
    public static final String  META_DATA_MAPPING        = "metaDataMapping";
    protected static final String   EXPRESSION_INPUT_SOURCE_FIELD   = "inputSourceField";

    @Autowired
    protected RelatedContentService     relatedContentService;

    @Autowired
    protected HistoryService                    historyService;

    @Autowired
    protected RelatedContentProcessor   relatedContentProcessor;

    @Autowired
    protected RepositoryService                 repositoryService;

    @Autowired
    private SpecificUserIdRetriever             specificUserIdRetriever;

    public void execute(DelegateExecution execution) {

        String inputSourceFieldVariableName = null;

        // The field is optional: when it is absent the variable name stays null and
        // getFileReference receives null.
        Expression inputSourceFieldExpression = DelegateHelper.getFieldExpression(execution, EXPRESSION_INPUT_SOURCE_FIELD);
        if (inputSourceFieldExpression != null) {
            inputSourceFieldVariableName = getExpressionAsString(inputSourceFieldExpression, execution);
        }

        // Extension elements are read through the injected RepositoryService that
        // getRepositoryService returns.
        Map<String, List<ExtensionElement>> extensionElementsMap = getExtensionElements(execution, getRepositoryService(execution));
        List<ExtensionElement> metaDataMapping = extensionElementsMap.get(META_DATA_MAPPING);

        List<RelatedContent> relatedContentList = getFileReference(execution, inputSourceFieldVariableName);
        // Resolved before the list is checked, so the user lookup runs even when there is no
        // content.
        Long userId = getPublishUser(execution);

        if (!relatedContentList.isEmpty()) {

            // Only the first item is read; an exception from the processor is not caught here.
            Map<String, Object> documentMetadataProperties = relatedContentProcessor.getContentMetadata(userId, relatedContentList.get(0));
            ContentTaskUtil.assignMetadataToVariable(execution, documentMetadataProperties, metaDataMapping);

        }

    }

    @Override
    protected RelatedContentService getRelatedContentService(DelegateExecution execution) {
        return relatedContentService;
    }

    protected RepositoryService getRepositoryService(DelegateExecution execution) {
        return repositoryService;
    }

    @Override
    protected HistoryService getHistoryService(DelegateExecution execution) {
        return historyService;
    }

    @Override
    protected RelatedContentProcessor getRelatedContentProcessor(DelegateExecution execution) {
        return relatedContentProcessor;
    }

    /**
     * Supplies the injected retriever to the base delegate through its overridden hook.
     */
    @Override
    protected SpecificUserIdRetriever getSpecificUserIdRetriever() {
        return specificUserIdRetriever;
    }

    /**
     * A new PublishAsUserElementInfo is created on each call rather than shared.
     */
    @Override
    protected UserElementInfo getUserElementInfo() {
        return new PublishAsUserElementInfo();
    }

}
