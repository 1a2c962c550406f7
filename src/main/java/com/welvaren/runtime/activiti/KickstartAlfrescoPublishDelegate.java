/*
 * Publishes a process's related content to a repository site. execute reads the delegate's field
 * expressions and a path title extension element, and checks that account, site and a user source
 * are configured. It then resolves the publishing user, the content list, extra metadata
 * properties, the document type and the aspects, and hands them all to the related content
 * processor in one call. The content list comes either from a named process variable or from the
 * default lookup, and publishing stops early when that list is empty.
 */
package com.welvaren.runtime.activiti;

import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.editor.json.converter.user.PublishAsUserElementInfo;
import com.welvaren.editor.json.converter.user.UserElementInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.engine.ActivitiException;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateHelper;
import org.activiti.engine.delegate.Expression;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delegate that publishes the related content to an Alfresco site
 */
public class KickstartAlfrescoPublishDelegate extends AlfrescoBaseDelegate {

    private static final Logger logger = LoggerFactory.getLogger(KickstartAlfrescoPublishDelegate.class);
    
    protected static final String EXPRESSION_SITE = "site";
    /**
     * Name of an extension element, not a field expression, that holds the title of the target
     * path.
     */
    protected static final String EXPRESSION_PATH_TITLE = "path_title";

    public void execute(DelegateExecution execution) {
    	// The null checks below treat a field that is not set in the process definition as absent.
    	Expression accountExpression = DelegateHelper.getFieldExpression(execution, EXPRESSION_ACCOUNT);
        Expression accountUserIdExpression = DelegateHelper.getFieldExpression(execution, EXPRESSION_ACCOUNT_USER_ID);
        Expression siteExpression = DelegateHelper.getFieldExpression(execution, EXPRESSION_SITE);
        Expression publishAsTypeExpression = DelegateHelper.getFieldExpression(execution, EXPRESSION_PUBLISH_AS_TYPE);
        Expression pathExpression = DelegateHelper.getFieldExpression(execution, EXPRESSION_PATH);
        Expression createFolderExpression = DelegateHelper.getFieldExpression(execution, EXPRESSION_CREATE_FOLDER);
        Expression contentContainerExpression = DelegateHelper.getFieldExpression(execution, EXPRESSION_CONTENT_CONTAINER);
        Expression documentAspectsExpression = DelegateHelper.getFieldExpression(execution, EXPRESSION_DOCUMENT_ASPECTS);
        Expression documentTypeExpression = DelegateHelper.getFieldExpression(execution, EXPRESSION_DOCUMENT_TYPE);
        
        // Path title is stored as an extension element
        Map<String, List<ExtensionElement>> elementMap = DelegateHelper.getExtensionElements(execution);
        List<ExtensionElement> pathTitleElements = elementMap.get(EXPRESSION_PATH_TITLE);
        ExtensionElement pathTitleElement = null;
        // Only the first path_title element is read and any further ones are ignored. With none,
        // the title stays null.
        if(pathTitleElements != null && pathTitleElements.size() > 0) {
            pathTitleElement = pathTitleElements.get(0);
        }
        String pathTitleValue = null;
        if(pathTitleElement != null) {
            pathTitleValue = pathTitleElement.getElementText();
        }
        
        // Account and site are both mandatory. A user source is also required: either
        // accountUserId or publishAsType must be set.
        if (accountExpression == null || siteExpression == null || (accountUserIdExpression == null && publishAsTypeExpression == null)) {
            throw new ActivitiException("account, site and accountUserId fields need to be set");
        }
                
        String accountValue = getExpressionAsString(accountExpression, execution);
        String siteValue = getExpressionAsString(siteExpression, execution);
        // getPublishUser takes the selector route when publishAsType is present and the direct
        // accountUserId route otherwise.
        Long userId = getPublishUser(execution);
        String pathValue = null;
        if(pathExpression != null) {
            // Path and folder name are optional and stay null when their fields are absent.
            pathValue = getOptionaExpressionAsString(pathExpression, execution);
        }
        String createFolderName = null;
        if(createFolderExpression != null) {
            createFolderName = getOptionaExpressionAsString(createFolderExpression, execution);
        }
        
        String contentContainerVariableName = null;
        if(contentContainerExpression != null) {
        	// contentContainer names the process variable to read content from. When it is absent,
        	// the default lookup is used instead.
        	contentContainerVariableName = getExpressionAsString(contentContainerExpression, execution);
        }
        
        List<RelatedContent> relatedContentList;
        if(contentContainerVariableName != null) {
        	relatedContentList = getFileReference(execution, contentContainerVariableName);
        } else {
        	relatedContentList = getFileReference(execution);
        }
        // An empty list is not an error: it is logged, and execute returns normally without
        // publishing.
        if(relatedContentList.size() == 0) {
            logger.info("No related content found for publish to Alfresco");
            return;
        }
        
        // Verify content is stored (not only pending)
        for(RelatedContent relatedContent : relatedContentList) {
        	// A single item without a content store id aborts the whole publish before the
        	// processor is called.
        	if(StringUtils.isEmpty(relatedContent.getContentStoreId())) {
        		throw new ActivitiException("Related content store id not yet persisted " + 
        					relatedContent.getName() + ", " + relatedContent.getId());
        	}
        }
        
        // Create extra properties from metadata config values
        Map<String, Object> extraProperties = createExtraPropertiesMap(execution);
             
        // This CMIS type is the default and is replaced only when the documentType expression
        // yields a non-null value.
        String documentTypeName = "cmis:document";
        Set<String> documentAspectsSet = new HashSet<String>();
        
        if (documentAspectsExpression != null) {
            // The value must be a JSON array of objects with an aspectName key. For example,
            // [{"aspectName":"cm:versionable"},{"aspectName":""}] yields the set {cm:versionable},
            // because empty names are skipped.
            String documentAspectsString = (String) documentAspectsExpression.getValue(execution);
            
            // When the expression exists but evaluates to null, the set stays empty and the
            // cm:titled default is not added.
            if(documentAspectsString != null) { 
                try {
                    List<Map> documentAspectsValues = objectMapper.readValue(documentAspectsString, List.class);
                    for(Map aspect : documentAspectsValues) {
                        String aspectName = (String) aspect.get("aspectName");
                        if(aspectName != null && !aspectName.isEmpty()) {
                            documentAspectsSet.add(aspectName);
                        }
                    }
                } catch(Exception ex) {
                    // Any parse or cast failure, such as a value that is not an array of objects,
                    // is reported as this ActivitiException.
                    throw new ActivitiException("Document Aspects could not be processed.");
                }
            }
        } else {
            // Default aspect when none are configured
            documentAspectsSet.add("cm:titled");
        }
        
        if (documentTypeExpression != null) {
            String documentTypeString = (String) documentTypeExpression.getValue(execution);
            
            if (documentTypeString != null) { 
                documentTypeName = documentTypeString;
            }
        }
        
        // All gathered values go out in a single call on the processor returned by
        // getRelatedContentProcessor.
        getRelatedContentProcessor(execution).publishAlfrescoOnPremContent(documentTypeName, documentAspectsSet, 
        			relatedContentList, extraProperties, userId, accountValue, siteValue, pathValue, pathTitleValue, createFolderName);
    }
 
    @Override
	protected UserElementInfo getUserElementInfo() {
		// Supplies the publish-as element info that the user id retrievers receive for this
		// delegate.
		return new PublishAsUserElementInfo();
	}

	/**
	 * Accessors for the alfrescoMetadataProcessor field expression, so it can be set like the
	 * other field expressions.
	 */
	public Expression getAlfrescoMetadataProcessor() {
        return alfrescoMetadataProcessor;
    }

    public void setAlfrescoMetadataProcessor(Expression alfrescoMetadataProcessor) {
        this.alfrescoMetadataProcessor = alfrescoMetadataProcessor;
    }
}
