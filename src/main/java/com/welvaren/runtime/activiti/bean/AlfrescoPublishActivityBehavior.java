/*
 * Publishes process content to an on-premise content repository. The base publish behavior
 * supplies the content list, assignee id, account, path and folder name. This class adds the
 * document type, aspects, site, path title and extra properties read from the task, then calls
 * publishAlfrescoOnPremContent. getAccount insists on a non-empty account field, and publish
 * itself does nothing for an empty account. Authorization-related connector errors become
 * ContentTaskAuthorizationException naming the account, and other connector errors are rethrown
 * unchanged.
 */
package com.welvaren.runtime.activiti.bean;

import com.welvaren.alfrescoconnector.exception.AlfrescoConnectorException;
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

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.engine.ActivitiException;
import org.activiti.engine.HistoryService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateHelper;
import org.activiti.engine.delegate.Expression;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AlfrescoPublishActivityBehavior")
public class AlfrescoPublishActivityBehavior extends PublishContentBaseActivityBehavior {

    /**
     * Names of fields read from the task configuration; path_title is looked up among the
     * extension elements, not the fields.
     */
    protected static final String   EXPRESSION_ACCOUNT             = "account";
    protected static final String   EXPRESSION_DOCUMENT_ASPECTS    = "documentAspects";
    protected static final String   EXPRESSION_DOCUMENT_TYPE       = "documentType";
    protected static final String   EXPRESSION_SITE                = "site";

    protected static final String   EXPRESSION_PATH_TITLE          = "path_title";

    @Autowired
    public AlfrescoPublishActivityBehavior(FormRepository formRepository, RepositoryService repositoryService, ObjectMapper objectMapper, RelatedContentService relatedContentService,
                    RelatedContentProcessor relatedContentProcessor, HistoryService historyService, UserIdRetrieverSelector userIdRetrieverSelector,
                    AlfrescoMetadataProcessor alfrescoMetadataProcessor) {

        super(formRepository, repositoryService, objectMapper, relatedContentService, relatedContentProcessor, historyService, userIdRetrieverSelector, alfrescoMetadataProcessor);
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

    @Override
    protected void publish(DelegateExecution execution, List<RelatedContent> relatedContentList, Long assigneeId, String account, String path, String createFolderName) {

        // A null or empty account skips publishing entirely, with no error.
        if (!StringUtils.isEmpty(account)) {

            String documentTypeName = ContentTaskUtil.getValue(execution, EXPRESSION_DOCUMENT_TYPE);
            if (StringUtils.isEmpty(documentTypeName)) {
                // Default CMIS base type, used when the task names none.
                documentTypeName = "cmis:document";
            }

            Set<String> documentAspects = getdocumentAspects(execution);

            // The site may be null or empty; it is passed on without a check.
            String site = ContentTaskUtil.getValue(execution, EXPRESSION_SITE);

            String pathTitle = getPathTitle(execution);

            // Built by ContentTaskUtil from the execution, using the object mapper and the
            // metadata processor.
            Map<String, Object> extraProperties = ContentTaskUtil.extractExtraProperties(execution, objectMapper, alfrescoMetadataProcessor);

            try {
                relatedContentProcessor.publishAlfrescoOnPremContent(documentTypeName, documentAspects, relatedContentList, extraProperties, assigneeId, account, site, path, pathTitle,
                                createFolderName);
            } catch (AlfrescoConnectorException ae) {
                if (ae.isAuthorizationRelated()) {
                    throw new ContentTaskAuthorizationException(ae, account);
                } else {
                    // Non-authorization connector errors are rethrown as they are, so they fail
                    // the step.
                    throw ae;
                }
            }
        }

    }

    @Override
    protected String getAccount(DelegateExecution execution) {

        // Two checks: the field must be configured, and its evaluated value must be non-empty;
        // both failures give the same message.
        Expression accountExpression = DelegateHelper.getFieldExpression(execution, EXPRESSION_ACCOUNT);
        if (accountExpression == null) {
            throw new ActivitiException("Account field need to be set");
        }

        String account = ContentTaskUtil.getOptionalExpressionAsString(accountExpression, execution);
        if (StringUtils.isEmpty(account)) {
            throw new ActivitiException("Account field need to be set");
        }
        return account;
    }

    /**
     * Parses the "documentAspects" field as a JSON array of objects and collects each non-empty
     * "aspectName". For example,
     * [{"aspectName":"my:aspect"},{"aspectName":""},{"aspectName":"my:aspect"}] yields the set
     * {my:aspect}: the empty name is skipped and the duplicate collapses in the set. An empty
     * field gives {cm:titled}. A malformed value, or an element that is not an object, raises
     * ActivitiException.
     */
    protected Set<String> getdocumentAspects(DelegateExecution execution) {

        Set<String> documentAspects = new HashSet<String>();
        String documentAspectsString = ContentTaskUtil.getValue(execution, EXPRESSION_DOCUMENT_ASPECTS);

        if (StringUtils.isEmpty(documentAspectsString)) {
            documentAspects.add("cm:titled");
        } else {
            try {
                @SuppressWarnings("rawtypes")
                List<Map> documentAspectsValues = objectMapper.readValue(documentAspectsString, List.class);
                for (Map aspect : documentAspectsValues) {

                    // An aspectName that is not a string fails this cast and is reported through
                    // the catch below.
                    String aspectName = (String) aspect.get("aspectName");
                    if (aspectName != null && !aspectName.isEmpty()) {
                        documentAspects.add(aspectName);
                    }
                }

            } catch (Exception ex) {
                throw new ActivitiException("Document Aspects could not be processed.");
            }
        }
        return documentAspects;
    }

    /**
     * Returns the text of the first "path_title" extension element, or null when there is none,
     * and that value is passed to the processor as the path title.
     */
    protected String getPathTitle(DelegateExecution execution) {

        Map<String, List<ExtensionElement>> elementMap = DelegateHelper.getExtensionElements(execution);
        List<ExtensionElement> pathTitleElements = elementMap.get(EXPRESSION_PATH_TITLE);
        ExtensionElement pathTitleElement = null;
        if (pathTitleElements != null && pathTitleElements.size() > 0) {
            pathTitleElement = pathTitleElements.get(0);
        }

        String pathTitleValue = null;
        if (pathTitleElement != null) {
            pathTitleValue = pathTitleElement.getElementText();
        }

        return pathTitleValue;
    }

}
