/*
 * Converts an update-metadata step into an asynchronous ServiceTask backed by
 * AlfrescoPutMetadataActivityBehavior, named DEFAULT_NAME unless the step has a name.
 * createProcessArtifact writes one metadata mapping element per column definition through the
 * inherited helper. It then adds the publish-as type, the input source field id and the user
 * extension elements. Finally it passes the task with the sequence flow condition to
 * addFlowElement. The steps mirror the get-metadata converter, except that the input source field
 * is written before the user elements.
 */
package com.welvaren.service.editor.kickstart.conversion.step;

import com.welvaren.editor.json.converter.user.PublishAsUserElementInfo;
import com.welvaren.model.editor.form.MetaPropertyRepresentation;
import com.welvaren.model.editor.kickstart.AlfrescoPutMetaDataStepDefinition;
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
public class AlfrescoPutMetaDataStepDefinitionConverter extends AlfrescoBaseMetaDataStepDefinitionConverter<AlfrescoPutMetaDataStepDefinition, ServiceTask> {


    protected static final Logger logger = LoggerFactory.getLogger(AlfrescoPutMetaDataStepDefinitionConverter.class);

    private static final String DELEGATE_EXPRESSION = "${activiti_alfrescoPutMetadataDelegate}";

    /**
     * Public so other code can use the same fallback task name. It applies only when the step name
     * is null, not when it is empty.
     */
    public static final String DEFAULT_NAME = "Update Alfresco Metadata";

    protected ObjectMapper objectMapper = new ObjectMapper();

    private PublishAsUserElementInfo userElementInfo = new PublishAsUserElementInfo();

    @Override
    public Class<? extends StepDefinition> getHandledClass() {
        return AlfrescoPutMetaDataStepDefinition.class;
    }

    @Override
    protected ServiceTask createProcessArtifact(AlfrescoPutMetaDataStepDefinition stepDefinition,
                                                KickstartModelConversion conversion,
                                                FlowCondition sequenceFlowCondition) {

        String serviceName = stepDefinition.getName() != null ? stepDefinition.getName() : DEFAULT_NAME;
        ServiceTask serviceTask = createAsyncServiceTask(stepDefinition, "com.welvaren.runtime.activiti.bean.AlfrescoPutMetadataActivityBehavior", serviceName);

        // metadata definitions
        List<MetaPropertyRepresentation> metaDataColumnDefinitions = stepDefinition.getMetaDataColumnDefinitions();
        // Null or empty column definitions produce no mapping elements.
        addFieldExtensionMetadataMappingXML(serviceTask, metaDataColumnDefinitions);

        // A null or empty publish-as type becomes "process_initiator".
        addFieldExtension("publishAsType",  StringUtils.isEmpty(stepDefinition.getPublishAsType()) ? "process_initiator" : stepDefinition.getPublishAsType(), serviceTask);

        // The input source field is a precondition: getId() is called without a check, so a step
        // without one throws NullPointerException here.
        addFieldExtension("inputSourceField", stepDefinition.getInputSourceField().getId(), serviceTask);

        // add user extension elements
        addUserExtensionElements(stepDefinition, serviceTask, userElementInfo);

        // Called after all extensions are attached, so the task is complete when it joins the
        // conversion.
        addFlowElement(conversion, serviceTask, true, sequenceFlowCondition);
        return serviceTask;
    }

}
