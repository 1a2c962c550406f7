/*
 * Runs a configured content action as an Activiti activity step by handing the whole execution to
 * the injected AlfrescoContentActionExecutor. Authorization-related connector failures become a
 * ContentTaskAuthorizationException that names the repository read from the task's "repository"
 * field. The three string overrides supply the task name, form name and authenticator field type
 * that the base behavior asks for. The superclass constructor receives the shared services, while
 * the executor arrives by field injection after construction.
 */
package com.welvaren.runtime.activiti.bean;

import com.welvaren.alfrescoconnector.exception.AlfrescoConnectorException;
import com.welvaren.repository.runtime.FormRepository;
import com.welvaren.runtime.activiti.AlfrescoContentActionExecutor;
import com.welvaren.runtime.activiti.ContentBaseActivityBehavior;
import com.welvaren.runtime.activiti.ContentTaskAuthorizationException;
import com.welvaren.runtime.activiti.bean.userlookup.UserIdRetrieverSelector;
import com.welvaren.service.runtime.AlfrescoMetadataProcessor;
import com.welvaren.service.runtime.RelatedContentProcessor;
import com.welvaren.service.runtime.RelatedContentService;
import com.welvaren.util.ContentTaskUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.activiti.engine.HistoryService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.delegate.DelegateExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AlfrescoActionActivityBehavior")
public class AlfrescoActionActivityBehavior extends ContentBaseActivityBehavior {

    /**
     * Name of the task field whose value identifies the repository reported with an authorization
     * failure.
     */
    protected static final String                EXPRESSION_REPOSITORY = "repository";

    @Autowired
    protected AlfrescoContentActionExecutor  alfrescoContentActionExecutor;

    public AlfrescoActionActivityBehavior(FormRepository formRepository, RepositoryService repositoryService,
                    ObjectMapper objectMapper, RelatedContentService relatedContentService, RelatedContentProcessor relatedContentProcessor,
                    HistoryService historyService, UserIdRetrieverSelector userIdRetrieverSelector, AlfrescoMetadataProcessor alfrescoMetadataProcessor) {
        super(formRepository, repositoryService, objectMapper, relatedContentService, relatedContentProcessor, historyService, userIdRetrieverSelector, alfrescoMetadataProcessor);
    }

    @Override
    protected void performAction(DelegateExecution execution) {

        try {
            // The execution is the only input passed, so the action's settings come from the
            // execution and the executor itself.
            alfrescoContentActionExecutor.executeAction(execution);

        } catch (AlfrescoConnectorException ae) {
            // The repository field is evaluated only on this failure path, so a successful action
            // never reads it.
            if (ae.isAuthorizationRelated()) {
                throw new ContentTaskAuthorizationException(ae, ContentTaskUtil.getValue(execution, EXPRESSION_REPOSITORY));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected String getTaskName() {
        return "identity-service-authenticator";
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
