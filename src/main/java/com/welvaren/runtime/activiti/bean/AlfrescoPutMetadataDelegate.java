/*
 * Deprecated Activiti service-task delegate that writes metadata onto content linked to a process.
 * execute resolves an optional field expression that names the input variable. It then asks the
 * AlfrescoBaseDelegate helpers for the related content, the publishing user id and a map of extra
 * properties. It hands every content item to RelatedContentProcessor.putContentMetadata with that
 * same user and map. The remaining methods give the base class the Spring-injected services and a
 * PublishAsUserElementInfo.
 */
package com.welvaren.runtime.activiti.bean;

import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.editor.json.converter.user.PublishAsUserElementInfo;
import com.welvaren.editor.json.converter.user.UserElementInfo;
import com.welvaren.runtime.activiti.AlfrescoBaseDelegate;
import com.welvaren.runtime.activiti.bean.userlookup.SpecificUserIdRetriever;
import com.welvaren.service.runtime.AlfrescoMetadataProcessor;
import com.welvaren.service.runtime.RelatedContentProcessor;
import com.welvaren.service.runtime.RelatedContentService;

import java.util.List;
import java.util.Map;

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
@Component("activiti_alfrescoPutMetadataDelegate")
public class AlfrescoPutMetadataDelegate extends AlfrescoBaseDelegate {

	private static final Logger logger = LoggerFactory.getLogger(AlfrescoPutMetadataDelegate.class);
	
	/**
	 * Name of the BPMN field expression read in execute; when the task declares no such field, the
	 * variable name stays null and reaches getFileReference as null.
	 */
	protected static final String EXPRESSION_INPUT_SOURCE_FIELD = "inputSourceField";

    @Autowired
    protected RepositoryService repositoryService;

    @Autowired
    protected RelatedContentService relatedContentService;

    @Autowired
    protected HistoryService historyService;

    @Autowired
    protected RelatedContentProcessor relatedContentProcessor;

    @Autowired
    protected AlfrescoMetadataProcessor alfrescoMetadataProcessor;
    
    @Autowired
	private SpecificUserIdRetriever specificUserIdRetriever;
	
    @Override
    public void execute(DelegateExecution execution) {

		String inputSourceFieldVariableName = null;
    	Expression inputSourceFieldExpression = DelegateHelper.getFieldExpression(execution, EXPRESSION_INPUT_SOURCE_FIELD);
		if (inputSourceFieldExpression != null) {
			inputSourceFieldVariableName = getExpressionAsString(inputSourceFieldExpression, execution);
		}
		
        // The result is dereferenced by isEmpty below, so getFileReference must return a list,
        // possibly empty, and not null.
        List<RelatedContent> relatedContentList = getFileReference(execution, inputSourceFieldVariableName);

        // The user id and extra properties are computed once, before the loop, and shared by every
        // content item; they are built even when the list turns out to be empty.
        Long userId = getPublishUser(execution);
        Map<String, Object> extraProperties = createExtraPropertiesMap(execution, getRepositoryService(execution));

        if (!relatedContentList.isEmpty()) {
	        for (RelatedContent relatedContent : relatedContentList) {
	            relatedContentProcessor.putContentMetadata(userId, relatedContent, extraProperties);
	        }
        }
    }

    @Override
    protected RelatedContentService getRelatedContentService(DelegateExecution execution) {
    	return relatedContentService;
    }

    @Override
    protected HistoryService getHistoryService(DelegateExecution execution) {
    	return historyService;
    }

    protected RepositoryService getRepositoryService(DelegateExecution execution) {
    	return repositoryService;
    }

    @Override
	protected AlfrescoMetadataProcessor getCachedAlfrescoMetadataProcessor(DelegateExecution execution) {
		return alfrescoMetadataProcessor;
	}

    @Override
    protected RelatedContentProcessor getRelatedContentProcessor(DelegateExecution execution) {
    	return relatedContentProcessor;
    }

    @Override
    protected SpecificUserIdRetriever getSpecificUserIdRetriever() {
    	return specificUserIdRetriever;
    }

    /**
     * A new PublishAsUserElementInfo is created on each call rather than kept in a field.
     */
    @Override
    protected UserElementInfo getUserElementInfo() {
    	return new PublishAsUserElementInfo();
    }

}
