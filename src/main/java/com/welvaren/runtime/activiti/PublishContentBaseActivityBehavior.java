/*
 * Gathers publish settings from a process execution and hands them to a subclass for the actual
 * publish. performAction asks the subclass for the account, resolves related content either from a
 * named content container variable or from the whole process, and checks each item before reading
 * the assignee, target path and folder-creation setting. Only then is the abstract publish called,
 * so a validation failure stops the task before anything is published. Subclasses supply
 * getAccount and publish and receive the values exactly as read here.
 */
package com.welvaren.runtime.activiti;

import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.repository.runtime.FormRepository;
import com.welvaren.runtime.activiti.bean.userlookup.UserIdRetrieverSelector;
import com.welvaren.service.runtime.AlfrescoMetadataProcessor;
import com.welvaren.service.runtime.RelatedContentProcessor;
import com.welvaren.service.runtime.RelatedContentService;
import com.welvaren.util.ContentTaskUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.activiti.engine.ActivitiException;
import org.activiti.engine.HistoryService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.delegate.DelegateExecution;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PublishContentBaseActivityBehavior extends ContentBaseActivityBehavior {

    private static final Logger logger = LoggerFactory.getLogger(PublishContentBaseActivityBehavior.class);

    /**
     * Keys under which the task's target path, content container variable name and folder-creation
     * setting are read through ContentTaskUtil.getValue.
     */
    protected static final String EXPRESSION_PATH = "path";
    protected static final String EXPRESSION_CONTENT_CONTAINER = "contentContainer";
    protected static final String EXPRESSION_CREATE_FOLDER = "createFolder";

    public PublishContentBaseActivityBehavior(FormRepository formRepository, RepositoryService repositoryService,
            ObjectMapper objectMapper, RelatedContentService relatedContentService, RelatedContentProcessor relatedContentProcessor,
            HistoryService historyService, UserIdRetrieverSelector userIdRetrieverSelector, AlfrescoMetadataProcessor alfrescoMetadataProcessor) {
        super(formRepository, repositoryService, objectMapper, relatedContentService, relatedContentProcessor, historyService,
                userIdRetrieverSelector, alfrescoMetadataProcessor);
    }

    @Override
    public void performAction(DelegateExecution execution) {

        // Various settings
        String account = getAccount(execution);
        String contentContainerVariableName = ContentTaskUtil.getValue(execution, EXPRESSION_CONTENT_CONTAINER);
        List<RelatedContent> relatedContentList = getRelatedContent(execution, contentContainerVariableName);
        // Runs before publish, so content whose store id is still empty raises an
        // ActivitiException instead of being published; an empty list passes through.
        validatedRelatedContent(relatedContentList);
        Long assigneeId = getAssigneeId(execution);
        String path = ContentTaskUtil.getValue(execution, EXPRESSION_PATH);
        String createFolderName = ContentTaskUtil.getValue(execution, EXPRESSION_CREATE_FOLDER);

        publish(execution, relatedContentList, assigneeId, account, path, createFolderName);
    }

    protected abstract void publish(DelegateExecution execution, List<RelatedContent> relatedContentList, Long assigneeId,
                                    String account, String path, String createFolderName);

    protected abstract String getAccount(DelegateExecution execution);

    /**
     * A null container name means the task named no container variable, so the related content of
     * the process as a whole is used instead.
     */
    protected List<RelatedContent> getRelatedContent(DelegateExecution execution, String contentContainerVariableName) {
        if (contentContainerVariableName != null) {
            return ContentTaskUtil.getRelatedContent(execution, contentContainerVariableName, relatedContentService);
        }

        return ContentTaskUtil.getProcessRelatedContent(execution, relatedContentService);
    }

    /**
     * An empty list is only logged and accepted, so publish can still be called with no content;
     * otherwise the first item whose content store id is null or empty aborts the task, naming
     * that item's name and id.
     */
    protected void validatedRelatedContent(List<RelatedContent> relatedContentList) {
        // Related content check
        if (relatedContentList.size() == 0) {
            logger.info("No related content found for publish task.");
            return;

        } else {
            for (RelatedContent relatedContent : relatedContentList) {
                if (StringUtils.isEmpty(relatedContent.getContentStoreId())) {
                    throw new ActivitiException("Related content store id not yet persisted " + relatedContent.getName() + ", " + relatedContent.getId());
                }
            }
        }
    }

}
