/*
 * Box publishing step for processes. It supplies the constants for the Box authorization task,
 * form, authenticator field type and account. Its publish implementation sends related content to
 * Box through RelatedContentProcessor. Authorization failures from Box become
 * ContentTaskAuthorizationException tagged with the "box" account, so callers can tell them apart
 * from other Box errors.
 */
package com.welvaren.runtime.activiti.bean;

import com.welvaren.boxconnector.exception.BoxException;
import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.repository.runtime.FormRepository;
import com.welvaren.runtime.activiti.ContentTaskAuthorizationException;
import com.welvaren.runtime.activiti.PublishContentBaseActivityBehavior;
import com.welvaren.runtime.activiti.bean.userlookup.UserIdRetrieverSelector;
import com.welvaren.service.runtime.AlfrescoMetadataProcessor;
import com.welvaren.service.runtime.RelatedContentProcessor;
import com.welvaren.service.runtime.RelatedContentService;
import com.welvaren.util.ContentTaskUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.activiti.engine.HistoryService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.delegate.DelegateExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("BoxStepActivityBehavior")
public class BoxStepActivityBehavior extends PublishContentBaseActivityBehavior {

	public static final String BOX_AUTHORIZATION_TASK_NAME = "Box Authorization";
	public static final String BOX_AUTHORIZATION_FORM_NAME = "___ACTIVITI_BOX_AUTHORIZATION_FORM";
	public static final String BOX_ACCOUNT = "box";
	public static final String BOX_AUTHENTICATOR_FIELD_TYPE = "box-authenticator";
	
	@Autowired
	public BoxStepActivityBehavior(FormRepository formRepository,
            RepositoryService repositoryService,
			ObjectMapper objectMapper,
			RelatedContentService relatedContentService,
			RelatedContentProcessor relatedContentProcessor,
			AlfrescoMetadataProcessor alfrescoMetadataProcessor,
			HistoryService historyService, 
			UserIdRetrieverSelector userIdRetrieverSelector) {
		// The superclass takes alfrescoMetadataProcessor last, after userIdRetrieverSelector,
		// unlike the order of this constructor's parameters; keep the arguments aligned when
		// either signature changes.
		super(formRepository, repositoryService, objectMapper, relatedContentService, relatedContentProcessor, historyService,
				userIdRetrieverSelector, alfrescoMetadataProcessor);
	}
	
	protected String getTaskName() {
		return BOX_AUTHORIZATION_TASK_NAME;
	}
	
	protected String getFormName() {
		return BOX_AUTHORIZATION_FORM_NAME;
	}
	
	protected String getAuthenticationFieldType() {
		return BOX_AUTHENTICATOR_FIELD_TYPE;
	}
	
	protected void publish(DelegateExecution execution, List<RelatedContent> relatedContentList, Long assigneeId, String account, String path, String createFolderName) {
        // Extra properties are read from the execution as string values before the upload and
        // passed unchanged to publishBoxContent.
        Map<String, String> extraProperties = ContentTaskUtil.extractExtraPropertiesAsStringValues(execution, this.objectMapper, this.alfrescoMetadataProcessor);
        try {
        	relatedContentProcessor.publishBoxContent(relatedContentList, extraProperties, assigneeId, account, path, createFolderName);
        } catch (BoxException be) {
        	if (be.isAuthorizationRelated()) {
            	throw new ContentTaskAuthorizationException(be, BOX_ACCOUNT);
            } else {
            	throw be;
            }
        }
	}
	
	/**
	 * The execution is ignored: the account is always the constant "box".
	 */
	protected String getAccount(DelegateExecution execution) {
		return BOX_ACCOUNT;
	}
	
}
