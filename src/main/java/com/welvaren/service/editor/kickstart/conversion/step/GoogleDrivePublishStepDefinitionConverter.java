/*
 * Converts a Google Drive publish step into an asynchronous BPMN service task backed by a Java
 * behavior class and marked with a publish-task-type extension element. createProcessArtifact
 * first validates the account and user settings. It then writes the content source, metadata
 * mapping, account, publish-as type, user, path and folder as field extensions or extension
 * elements, and finally adds the task to the conversion. User name, email and external id come
 * from the inherited addUserExtensionElements, using XML keys from a PublishAsUserElementInfo.
 */
package com.welvaren.service.editor.kickstart.conversion.step;

import com.welvaren.editor.json.converter.user.PublishAsUserElementInfo;
import com.welvaren.model.editor.form.MetaPropertyRepresentation;
import com.welvaren.model.editor.kickstart.FlowCondition;
import com.welvaren.model.editor.kickstart.GoogleDrivePublishStepDefinition;
import com.welvaren.model.editor.kickstart.NamedObject;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.service.editor.kickstart.conversion.KickstartModelConversion;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.ServiceTask;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GoogleDrivePublishStepDefinitionConverter extends UserRelatedStepDefinitionConverter<GoogleDrivePublishStepDefinition, ServiceTask> {

	protected static final Logger LOGGER = LoggerFactory.getLogger(GoogleDrivePublishStepDefinitionConverter.class);
	
    /**
     * Used only to serialize the metadata column definitions into JSON for the metaDataMapping
     * field.
     */
    protected ObjectMapper objectMapper = new ObjectMapper();
    
    /**
     * Supplies the XML keys under which the user name, email and external id extension elements
     * are written.
     */
    private PublishAsUserElementInfo userElementInfo = new PublishAsUserElementInfo();
	
	@Override
	public Class<? extends StepDefinition> getHandledClass() {
		return GoogleDrivePublishStepDefinition.class;
	}

	@Override
	protected ServiceTask createProcessArtifact(GoogleDrivePublishStepDefinition stepDefinition,
			KickstartModelConversion conversion, FlowCondition sequenceFlowCondition) {
		
		// Conversion fails unless an account id is present and at least one of user or publish-as
		// type is set. For example, an account with user u1 and no publish-as type passes, and
		// later gets publishAsType process_initiator.
		if (StringUtils.isEmpty(stepDefinition.getAccount().getId()) 
				|| (StringUtils.isEmpty(stepDefinition.getUser()) && StringUtils.isEmpty(stepDefinition.getPublishAsType()))) {
			throw new IllegalArgumentException("The account and user are required");
		}
		
		String serviceName = stepDefinition.getName() != null ? stepDefinition.getName() : "Publish to Google Drive";
		ServiceTask serviceTask = createAsyncServiceTask(stepDefinition, "com.welvaren.runtime.activiti.bean.GoogleDriveStepActivityBehavior", serviceName);
		addExtensionElement("publish-task-type", "google-drive", serviceTask);
		
		// Content is taken from the process unless a content container field is chosen. In that
		// case the source becomes field, and the container id is written further down.
		String contentSource = "process";
		NamedObject contentContainerField = stepDefinition.getContentContainerField();
		if (contentContainerField != null) {
			contentSource = "field";
		}
		addFieldExtension("contentSource", contentSource, serviceTask);
		
		List<MetaPropertyRepresentation> metaDataColumnDefinitions = stepDefinition.getMetaDataColumnDefinitions();
		if (metaDataColumnDefinitions != null && metaDataColumnDefinitions.size() > 0) {
			// The field extension is added before serialization. If writing the JSON fails, the
			// error is only logged, the field stays without a string value, and conversion
			// continues.
			FieldExtension metaDataMappingField = addFieldExtension("metaDataMapping", serviceTask);
			try {
				metaDataMappingField.setStringValue(objectMapper.writeValueAsString(metaDataColumnDefinitions));
			} catch (JsonProcessingException e) {
				LOGGER.error("Error processing metadata mappings: " + e.getMessage());
			}
		}
		
		if (!StringUtils.isEmpty(stepDefinition.getAccount().getId())) {
			addFieldExtension("account", stepDefinition.getAccount().getId(), serviceTask);
		}
		
		if (StringUtils.isEmpty(stepDefinition.getPublishAsType())) {
			addFieldExtension("publishAsType", "process_initiator", serviceTask);
		} else if (StringUtils.isNotEmpty(stepDefinition.getPublishAsType())) {
			addFieldExtension("publishAsType", stepDefinition.getPublishAsType(), serviceTask);
		}
		if (StringUtils.isNotEmpty(stepDefinition.getUser())) {
			addFieldExtension("accountUserId", stepDefinition.getUser(), serviceTask);
		}
		addUserExtensionElements(stepDefinition, serviceTask, userElementInfo);
		
		if (stepDefinition.getUserField() != null) {
			// A user field adds an accountUserId expression that calls
			// userInfoBean.getUserIdFromField with the field id and the current execution. For
			// field f1 the expression reads ${userInfoBean.getUserIdFromField('f1', execution)}.
			addFieldExtensionExpression("accountUserId", "${userInfoBean.getUserIdFromField('" + stepDefinition.getUserField().getId() + "', execution)}", serviceTask);
		}
		
		if (stepDefinition.getContentContainerField() != null) {
			addFieldExtension("contentContainer", stepDefinition.getContentContainerField().getId(), serviceTask);
		}
		
		// A path is written only when it has a non-empty id, and its title goes into a separate
		// path_title extension element.
		if (stepDefinition.getPath() != null && StringUtils.isNotEmpty(stepDefinition.getPath().getId())) {
			addFieldExtension("path", stepDefinition.getPath().getId(), serviceTask);
			addExtensionElement("path_title", stepDefinition.getPath().getTitle(), serviceTask);
		}
		
		// A literal folder name takes precedence over a folder field. A field with id f2 becomes
		// the expression ${f2}.
		if (StringUtils.isNotEmpty(stepDefinition.getCreateFolderName())) {
			addFieldExtension("createFolder", stepDefinition.getCreateFolderName(), serviceTask);
		} else if (stepDefinition.getCreateFolderField() != null) {
			addFieldExtensionExpression("createFolder", "${" + stepDefinition.getCreateFolderField().getId() + "}", serviceTask);
		}
		
		addFlowElement(conversion, serviceTask, true, sequenceFlowCondition);
		
		return serviceTask;
	}
	
}
