/*
 * The class plugs Google Drive into the shared publish-content step. The base class drives the
 * step and calls back here for the authorization task name, the form name, the authenticator field
 * type, the account, and the publish itself. publish reads the execution's extra properties as
 * strings, then hands the content list to the content processor. Authorization failures are turned
 * into the exception the base class reacts to; other Drive errors propagate.
 */
package com.welvaren.runtime.activiti.bean;

import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.repository.runtime.FormRepository;
import com.welvaren.runtime.activiti.ContentTaskAuthorizationException;
import com.welvaren.runtime.activiti.PublishContentBaseActivityBehavior;
import com.welvaren.runtime.activiti.bean.userlookup.UserIdRetrieverSelector;
import com.welvaren.service.runtime.AlfrescoMetadataProcessor;
import com.welvaren.service.runtime.RelatedContentProcessor;
import com.welvaren.service.runtime.RelatedContentService;
import com.welvaren.service.runtime.integration.googledrive.GoogleDriveException;
import com.welvaren.util.ContentTaskUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.activiti.engine.HistoryService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.delegate.DelegateExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Publishes process content to Google Drive, on the pattern of the Box step: an authorization
 * failure leads to the Google Drive authorization task of the base class.
 */
@Component("GoogleDriveStepActivityBehavior")
public class GoogleDriveStepActivityBehavior extends PublishContentBaseActivityBehavior {

    public static final String GOOGLE_DRIVE_AUTHORIZATION_TASK_NAME = "Google Drive Authorization";
    /**
     * The form name returned by getFormName to the base class.
     */
    public static final String GOOGLE_DRIVE_AUTHORIZATION_FORM_NAME = "___ACTIVITI_GOOGLE_DRIVE_AUTHORIZATION_FORM";
    /**
     * Used both in authorization exceptions and as the fixed result of getAccount.
     */
    public static final String GOOGLE_DRIVE_ACCOUNT = "google-drive";
    /**
     * The field type returned by getAuthenticationFieldType.
     */
    public static final String GOOGLE_DRIVE_AUTHENTICATOR_FIELD_TYPE = "google-drive-authenticator";

    /**
     * Passes each collaborator straight to the base constructor, with alfrescoMetadataProcessor
     * moved to the last position.
     */
    @Autowired
    public GoogleDriveStepActivityBehavior(FormRepository formRepository, RepositoryService repositoryService, ObjectMapper objectMapper,
            RelatedContentService relatedContentService, RelatedContentProcessor relatedContentProcessor,
            AlfrescoMetadataProcessor alfrescoMetadataProcessor, HistoryService historyService,
            UserIdRetrieverSelector userIdRetrieverSelector) {
        super(formRepository, repositoryService, objectMapper, relatedContentService, relatedContentProcessor, historyService,
                userIdRetrieverSelector, alfrescoMetadataProcessor);
    }

    protected String getTaskName() {
        return GOOGLE_DRIVE_AUTHORIZATION_TASK_NAME;
    }

    protected String getFormName() {
        return GOOGLE_DRIVE_AUTHORIZATION_FORM_NAME;
    }

    protected String getAuthenticationFieldType() {
        return GOOGLE_DRIVE_AUTHENTICATOR_FIELD_TYPE;
    }

    protected void publish(DelegateExecution execution, List<RelatedContent> relatedContentList, Long assigneeId, String account,
            String path, String createFolderName) {
        // The extra properties are resolved from this execution before the upload, using the
        // shared object mapper and metadata processor.
        Map<String, String> extraProperties = ContentTaskUtil.extractExtraPropertiesAsStringValues(execution, this.objectMapper, this.alfrescoMetadataProcessor);
        try {
            relatedContentProcessor.publishGoogleDriveContent(relatedContentList, extraProperties, assigneeId, path, createFolderName);
        } catch (GoogleDriveException ge) {
            // Only authorization-related errors become a ContentTaskAuthorizationException
            // carrying the account, which leads to the authorization task. Other Drive errors are
            // rethrown unchanged and fail the step.
            if (ge.isAuthorizationRelated()) {
                throw new ContentTaskAuthorizationException(ge, GOOGLE_DRIVE_ACCOUNT);
            }
            throw ge;
        }
    }

    /**
     * Ignores the execution, since all Drive publishing uses one fixed account name.
     */
    protected String getAccount(DelegateExecution execution) {
        return GOOGLE_DRIVE_ACCOUNT;
    }
}
