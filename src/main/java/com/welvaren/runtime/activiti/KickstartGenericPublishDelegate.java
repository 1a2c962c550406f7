/*
 * Abstract base for publish delegates that holds the injected field expressions and shared field
 * names, and lazily resolves engine and content services from field expressions on the current
 * execution. The first call to each getter evaluates the expression and stores the result, so
 * later calls, even for other executions, reuse the stored service. User resolution runs through
 * getPublishUser. Without a publishAsType field it asks the specific-user retriever directly;
 * otherwise a selector built around that retriever and a process-initiator retriever chooses which
 * retriever to use. Subclasses supply, through getUserElementInfo, the user element info that both
 * routes receive.
 */
package com.welvaren.runtime.activiti;

import com.welvaren.editor.json.converter.user.UserElementInfo;
import com.welvaren.runtime.activiti.bean.userlookup.ExpressionResolver;
import com.welvaren.runtime.activiti.bean.userlookup.ExpressionUserIdRetriever;
import com.welvaren.runtime.activiti.bean.userlookup.ProcessInitiatorIdRetriever;
import com.welvaren.runtime.activiti.bean.userlookup.SpecificUserIdRetriever;
import com.welvaren.runtime.activiti.bean.userlookup.SpecificUserIdRetrieverProvider;
import com.welvaren.runtime.activiti.bean.userlookup.UserIdRetrieverSelector;
import com.welvaren.service.runtime.RelatedContentProcessor;
import com.welvaren.service.runtime.RelatedContentService;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.activiti.engine.HistoryService;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateHelper;
import org.activiti.engine.delegate.Expression;

public abstract class KickstartGenericPublishDelegate extends BaseKickstartDelegate {

	protected static final int CONTENT_FETCH_PAGE_SIZE = 50;

	/**
	 * Shared JSON mapper for parsing configuration strings held in field values, such as document
	 * aspect lists.
	 */
	protected ObjectMapper objectMapper = new ObjectMapper();
	
    /**
     * Populated through Activiti field injection by field name. The getters below read their
     * fields through DelegateHelper instead of these members.
     */
    protected Expression account;
    protected Expression accountUserId;
    protected Expression publishAsType;
    protected Expression path;
    protected Expression contentContainer;
    protected Expression createFolder;
    protected Expression relatedContentService;
    protected Expression relatedContentProcessor;
    protected Expression historyService;
    protected Expression contentSource;
    protected Expression metaDataMapping;
    protected Expression documentAspects;
    protected Expression documentType;

    /**
     * Field names for DelegateHelper lookups. All but the last match a member of the same name
     * above.
     */
    protected static final String EXPRESSION_ACCOUNT = "account";
    protected static final String EXPRESSION_ACCOUNT_USER_ID = "accountUserId";
    protected static final String EXPRESSION_PUBLISH_AS_TYPE = "publishAsType";
    protected static final String EXPRESSION_PATH = "path";
    protected static final String EXPRESSION_CONTENT_CONTAINER = "contentContainer";
    protected static final String EXPRESSION_CREATE_FOLDER = "createFolder";
    protected static final String EXPRESSION_RELATED_CONTENT_SERVICE = "relatedContentService";
    protected static final String EXPRESSION_RELATED_CONTENT_PROCESSOR = "relatedContentProcessor";
    protected static final String EXPRESSION_HISTORY_SERVICE = "historyService";
    protected static final String EXPRESSION_CONTENT_SOURCE = "contentSource";
    protected static final String EXPRESSION_METADATA_MAPPING = "metaDataMapping";
    protected static final String EXPRESSION_DOCUMENT_ASPECTS = "documentAspects";
    protected static final String EXPRESSION_DOCUMENT_TYPE = "documentType";
    protected static final String EXPRESSION_ALFRESCO_METADATA_PROCESSOR = "alfrescoMetadataProcessor";

    /**
     * Caches filled on first use by the getters below and kept for the life of this delegate
     * object.
     */
    protected RelatedContentService cachedContentService;
    protected RelatedContentProcessor cachedContentProcessor;
    protected HistoryService cachedHistoryService;

    /**
     * One resolver instance is passed to both the expression-based retriever and the selector.
     */
    private ExpressionResolver expressionResolver = new ExpressionResolver();
    private UserIdRetrieverSelector userIdRetrieverSelector;
    private SpecificUserIdRetriever specificUserIdRetriever;

	protected RelatedContentService getRelatedContentService(DelegateExecution execution) {
		if(cachedContentService == null) {
			// This literal field name is equal to EXPRESSION_RELATED_CONTENT_SERVICE.
			Expression relatedContentServiceExpression = DelegateHelper.getFieldExpression(execution, "relatedContentService");
			// The value is cast without a check, so the field must resolve to a
			// RelatedContentService or a ClassCastException follows.
			cachedContentService = (RelatedContentService) relatedContentServiceExpression.getValue(execution);
		}
		return cachedContentService;
	}

	/**
	 * 
	 * @param execution Execution on which the content processor is needed
	 * @return the related content processor referenced at the relatedContentProcessor field expression
	 */
	protected RelatedContentProcessor getRelatedContentProcessor(DelegateExecution execution) {
		if(cachedContentProcessor == null) {
			Expression releatedContentProcessorExpression = DelegateHelper.getFieldExpression(execution, EXPRESSION_RELATED_CONTENT_PROCESSOR);
			cachedContentProcessor = (RelatedContentProcessor) releatedContentProcessorExpression.getValue(execution);
		}
		return cachedContentProcessor;
	}
	
	/**
	 * 
	 * @param execution Execution to get user Id retriever for
	 * @return a UserIdRetrieverSelector
	 */
	protected UserIdRetrieverSelector getUserIdRetrieverSelector(DelegateExecution execution) {
		if(userIdRetrieverSelector == null) {
			// Use user that started the process
			ProcessInitiatorIdRetriever processInitiatorIdRetriever = new ProcessInitiatorIdRetriever(getHistoryService(execution));
			// The selector reuses the same specific-user retriever that getUserId calls directly.
			userIdRetrieverSelector = new UserIdRetrieverSelector(getSpecificUserIdRetriever(), processInitiatorIdRetriever, expressionResolver);
		}
		return userIdRetrieverSelector;
	}
	
	protected SpecificUserIdRetriever getSpecificUserIdRetriever() {
		if(specificUserIdRetriever == null) {
			// Wraps an expression-based retriever in a provider. It is built once and shared by
			// both user resolution routes.
			specificUserIdRetriever = new SpecificUserIdRetriever(
					new SpecificUserIdRetrieverProvider(new ExpressionUserIdRetriever(expressionResolver)));
		}
		return specificUserIdRetriever;
	}
	
	/**
	 * 
	 * @param execution Execution on which the history service is needed
	 * @return the history service referenced at the historyService field expression
	 */
	protected HistoryService getHistoryService(DelegateExecution execution) {
		if(cachedHistoryService == null) {
			Expression historyServiceExpression = DelegateHelper.getFieldExpression(execution, EXPRESSION_HISTORY_SERVICE);
			cachedHistoryService = (HistoryService) historyServiceExpression.getValue(execution);
		}
		return cachedHistoryService;
	}
	
	protected Long getUserId(DelegateExecution execution) {
		// The direct route asks the specific-user retriever with the element info that the
		// subclass supplies.
		return getSpecificUserIdRetriever().retrieveUserId(execution, getUserElementInfo());
	}

	protected Long getPublishUser(DelegateExecution execution) {
		// The publishAsType field is looked up on each call rather than cached, so the chosen
		// route follows the current execution's definition.
		Expression publishAsTypeExpression = getPublishAsTypeExpression(execution);
		Long userId;
		if (publishAsTypeExpression == null) {
			// Just use account user id as provided
			userId = getUserId(execution);
		} else {
			// Use selector to retrieve the userId based on the publishAs property selection
			userId = getUserIdRetrieverSelector(execution).selectUserIdRetriever(execution).retrieveUserId(execution, getUserElementInfo());
		}
		return userId;
	}

	protected Expression getPublishAsTypeExpression(DelegateExecution execution) {
		return DelegateHelper.getFieldExpression(execution, EXPRESSION_PUBLISH_AS_TYPE);
	}
	
	/**
	 * Each subclass supplies the element info passed to every user id retriever call.
	 */
	protected abstract UserElementInfo getUserElementInfo();
}
