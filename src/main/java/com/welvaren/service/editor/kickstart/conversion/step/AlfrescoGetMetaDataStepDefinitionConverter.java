/*
 * Converts a get-metadata step into an asynchronous ServiceTask backed by
 * AlfrescoGetMetadataActivityBehavior. createProcessArtifact writes one metadata mapping element
 * per column definition through the inherited helper. It then adds the publish-as type, the user
 * extension elements and the input source field id. Last, it hands the task with the sequence flow
 * condition to addFlowElement and returns it.
 */
package com.welvaren.service.editor.kickstart.conversion.step;

import com.welvaren.editor.json.converter.user.PublishAsUserElementInfo;
import com.welvaren.model.editor.form.MetaPropertyRepresentation;
import com.welvaren.model.editor.kickstart.AlfrescoGetMetaDataStepDefinition;
import com.welvaren.model.editor.kickstart.FlowCondition;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.service.editor.kickstart.conversion.KickstartModelConversion;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.activiti.bpmn.model.ServiceTask;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AlfrescoGetMetaDataStepDefinitionConverter extends AlfrescoBaseMetaDataStepDefinitionConverter<AlfrescoGetMetaDataStepDefinition, ServiceTask> {


    protected static final Logger logger = LoggerFactory.getLogger(AlfrescoGetMetaDataStepDefinitionConverter.class);

    private static final String DELEGATE_EXPRESSION = "${activiti_alfrescoGetMetadataDelegate}";

    protected ObjectMapper objectMapper = new ObjectMapper();

    private PublishAsUserElementInfo userElementInfo = new PublishAsUserElementInfo();

    @Override
    public Class<? extends StepDefinition> getHandledClass() {
        return AlfrescoGetMetaDataStepDefinition.class;
    }

    @Override
    protected ServiceTask createProcessArtifact(AlfrescoGetMetaDataStepDefinition stepDefinition,
                                                KickstartModelConversion conversion,
                                                FlowCondition sequenceFlowCondition) {

        // Only a null name falls back to "Get Metadata from Alfresco"; an empty name is kept.
        String serviceName = stepDefinition.getName() != null ? stepDefinition.getName() : "Get Metadata from Alfresco";
        ServiceTask serviceTask = createAsyncServiceTask(stepDefinition, "com.welvaren.runtime.activiti.bean.AlfrescoGetMetadataActivityBehavior", serviceName);

        List<MetaPropertyRepresentation> metaDataColumnDefinitions = stepDefinition.getMetaDataColumnDefinitions();
        // Null or empty column definitions produce no mapping elements.
        addFieldExtensionMetadataMappingXML(serviceTask, metaDataColumnDefinitions);

        // A null or empty publish-as type becomes "process_initiator".
        addFieldExtension("publishAsType", StringUtils.isEmpty(stepDefinition.getPublishAsType()) ? "process_initiator" : stepDefinition.getPublishAsType(), serviceTask);

        // The publish and put-metadata converters pass the same PublishAsUserElementInfo type.
        addUserExtensionElements(stepDefinition, serviceTask, userElementInfo);

        // The input source field is a precondition: getId() is called without a check, so a step
        // without one throws NullPointerException here.
        addFieldExtension("inputSourceField", stepDefinition.getInputSourceField().getId(), serviceTask);

        addFlowElement(conversion, serviceTask, true, sequenceFlowCondition);
        return serviceTask;
    }

}
