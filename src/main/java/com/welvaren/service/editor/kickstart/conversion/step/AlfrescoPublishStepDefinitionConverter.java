/*
 * Converts a publish-to-Alfresco step into an asynchronous ServiceTask backed by
 * AlfrescoPublishActivityBehavior. createProcessArtifact first rejects steps that lack a user or
 * publish-as type, a network or account id, or a site id. It then adds, in order: a
 * publish-task-type marker, the content source, metadata mappings and document aspects serialized
 * to JSON, the document type, and the target network or account. After those come the site, the
 * publish-as and user settings, the content container, the destination path and a folder to
 * create. The task is handed to addFlowElement last and returned.
 */
package com.welvaren.service.editor.kickstart.conversion.step;

import com.welvaren.editor.json.converter.user.PublishAsUserElementInfo;
import com.welvaren.model.editor.form.DocumentAspectRepresentation;
import com.welvaren.model.editor.form.MetaPropertyRepresentation;
import com.welvaren.model.editor.kickstart.AlfrescoPublishStepDefinition;
import com.welvaren.model.editor.kickstart.FlowCondition;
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
public class AlfrescoPublishStepDefinitionConverter extends UserRelatedStepDefinitionConverter<AlfrescoPublishStepDefinition, ServiceTask> {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AlfrescoPublishStepDefinitionConverter.class);

    public static final String ALFRESCO_PUBLISH_DELEGATE_BEAN = "${activiti_publishAlfrescoDelegate}";

    /**
     * Serializes the metadata column definitions and the document aspects into JSON strings stored
     * as field extension values.
     */
    protected ObjectMapper objectMapper = new ObjectMapper();

    private PublishAsUserElementInfo userElementInfo = new PublishAsUserElementInfo();

    @Override
    public Class<? extends StepDefinition> getHandledClass() {
        return AlfrescoPublishStepDefinition.class;
    }

    @Override
    protected ServiceTask createProcessArtifact(AlfrescoPublishStepDefinition stepDefinition,
                                                KickstartModelConversion conversion,
                                                FlowCondition sequenceFlowCondition) {

        // Throws when user and publish-as type are both empty, when the network is empty and there
        // is no account id, or when the site or its id is missing. Example: empty user, publish-as
        // "x", empty network, account id "a1" and site id "s1" pass. Passing this check guarantees
        // getAccount() is non-null whenever the network is empty, which the network/account branch
        // below depends on.
        if ((StringUtils.isEmpty(stepDefinition.getUser()) && StringUtils.isEmpty(stepDefinition.getPublishAsType()) || (StringUtils.isEmpty(stepDefinition.getNetwork())
                && (stepDefinition.getAccount() == null || StringUtils.isEmpty(stepDefinition.getAccount().getId()))) // at least a network or account are required
                || stepDefinition.getSite() == null || StringUtils.isEmpty(stepDefinition.getSite().getId()))) { // site is required
            throw new IllegalArgumentException("At least network or account, user and site are required");
        }

        String serviceName = stepDefinition.getName() != null ? stepDefinition.getName() : "Publish to Alfresco";
        ServiceTask serviceTask = createAsyncServiceTask(stepDefinition, "com.welvaren.runtime.activiti.bean.AlfrescoPublishActivityBehavior", serviceName);
        // Marks the task with the value "alfresco" under publish-task-type.
        addExtensionElement("publish-task-type", "alfresco", serviceTask);
        String contentSource = stepDefinition.getSource();
        if (contentSource != null) {
            addFieldExtension("contentSource", contentSource, serviceTask);
        }

        // metadata definitions
        List<MetaPropertyRepresentation> metaDataColumnDefinitions = stepDefinition.getMetaDataColumnDefinitions();
        if (metaDataColumnDefinitions != null && metaDataColumnDefinitions.size() > 0) {
            // The field is created before serialization. If Jackson throws, the field stays on the
            // task without its string value, the error is only logged, and conversion continues.
            FieldExtension metaDataMappingField = addFieldExtension("metaDataMapping", serviceTask);
            try {
                metaDataMappingField.setStringValue(objectMapper.writeValueAsString(metaDataColumnDefinitions));
            } catch (JsonProcessingException e) {
                LOGGER.error("Error processing metadata mappings: " + e.getMessage());
            }
        }

        // document aspects possibly added to the publish content
        List<DocumentAspectRepresentation> documentAspects = stepDefinition.getDocumentAspects();
        // Aspects follow the same pattern: a null or empty list adds no field, and a serialization
        // failure leaves the already created field without a value.
        if (documentAspects != null && documentAspects.size() > 0) {

            FieldExtension documentAspectsField = addFieldExtension("documentAspects", serviceTask);
            try {
                documentAspectsField.setStringValue(objectMapper.writeValueAsString(documentAspects));
            } catch (JsonProcessingException e) {
                LOGGER.error("Error processing document aspects: " + e.getMessage());
            }
        }

        // document type
        String documentType = stepDefinition.getDocumentType();
        // A null or empty document type adds nothing.
        if (StringUtils.isNotEmpty(documentType)) {
            addFieldExtension("documentType", documentType, serviceTask);
        }

        // check if a network or an account was set
        if (StringUtils.isNotEmpty(stepDefinition.getNetwork())) {
            // the network takes precedence
            addFieldExtension("network", stepDefinition.getNetwork(), serviceTask);
        } else if (StringUtils.isNotEmpty(stepDefinition.getAccount().getId())) {
            // otherwise set this
            addFieldExtension("account", stepDefinition.getAccount().getId(), serviceTask);
        }

        // site to publish to
        if (stepDefinition.getSite() != null) {
            // The site cannot be null here because the check at the start throws otherwise. Its id
            // goes into a field extension and its title into a site_title extension element.
            addFieldExtension("site", stepDefinition.getSite().getId(), serviceTask);
            addExtensionElement("site_title", stepDefinition.getSite().getTitle(), serviceTask);
        }

        // A null or empty publish-as type becomes "process_initiator".
        addFieldExtension("publishAsType", StringUtils.isEmpty(stepDefinition.getPublishAsType()) ? "process_initiator" : stepDefinition.getPublishAsType(), serviceTask);

        // add userId if set
        if (StringUtils.isNotEmpty(stepDefinition.getUser())) {
            // A literal user id fills accountUserId. A user field, handled below, adds an
            // expression under the same name after it.
            addFieldExtension("accountUserId", stepDefinition.getUser(), serviceTask);
        }

        // add user extension elements
        addUserExtensionElements(stepDefinition, serviceTask, userElementInfo);

        // If a user field is used, we need to load the user id from there through an expression
        if (stepDefinition.getUserField() != null) {
            // For user field id "reviewer" the expression is
            // ${userInfoBean.getUserIdFromField('reviewer', execution)}.
            addFieldExtensionExpression("accountUserId", "${userInfoBean.getUserIdFromField('" + stepDefinition.getUserField().getId() +
                                                                  "', execution)}", serviceTask);
        }

        // Add content to publish
        if (stepDefinition.getContentContainerField() != null) {
            addFieldExtension("contentContainer", stepDefinition.getContentContainerField().getId(), serviceTask);
        }

        // Add destination path in the site
        if (stepDefinition.getPath() != null && StringUtils.isNotEmpty(stepDefinition.getPath().getId())) {
            // A path whose id is null or empty is skipped entirely, including its title.
            addFieldExtension("path", stepDefinition.getPath().getId(), serviceTask);
            addExtensionElement("path_title", stepDefinition.getPath().getTitle(), serviceTask);
        }

        // A fixed folder name wins over a folder field. The field is used only when there is no
        // name, as an expression such as ${folderField} for field id "folderField".
        if (StringUtils.isNotEmpty(stepDefinition.getCreateFolderName())) {
            addFieldExtension("createFolder", stepDefinition.getCreateFolderName(), serviceTask);
        } else if (stepDefinition.getCreateFolderField() != null) {
            addFieldExtensionExpression("createFolder", "${" + stepDefinition.getCreateFolderField().getId() + "}", serviceTask);
        }

        // Called after every field and extension element is in place, forwarding the true flag and
        // the flow condition.
        addFlowElement(conversion, serviceTask, true, sequenceFlowCondition);
        return serviceTask;
    }

}
