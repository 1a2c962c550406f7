/*
 * Turns a Box publish step into one asynchronous class-based service task, chains it after the
 * previous activity and makes it the last activity. The step's name becomes the task name, with a
 * fixed label when the name is null. Field extensions tell the task where its content comes from
 * and, if given, which path to publish to. The path title is kept as a modeler extension element.
 */
package com.welvaren.service.editor.kickstart.conversion.step;

import com.welvaren.model.editor.kickstart.BoxPublishStepDefinition;
import com.welvaren.model.editor.kickstart.FlowCondition;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.service.editor.kickstart.conversion.KickstartModelConversion;

import org.activiti.bpmn.model.ServiceTask;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Converts a Box publish step into an async service task run by BoxStepActivityBehavior, with the
 * same fields the Google Drive step writes (Box needs no account).
 */
@Component
public class BoxPublishStepDefinitionConverter extends BaseStepDefinitionConverter<BoxPublishStepDefinition, ServiceTask> {

    @Override
    public Class<? extends StepDefinition> getHandledClass() {
        return BoxPublishStepDefinition.class;
    }

    @Override
    protected ServiceTask createProcessArtifact(BoxPublishStepDefinition stepDefinition, KickstartModelConversion conversion,
            FlowCondition sequenceFlowCondition) {

        String serviceName = stepDefinition.getName() != null ? stepDefinition.getName() : "Publish to Box";
        ServiceTask serviceTask = createAsyncServiceTask(stepDefinition, "com.welvaren.runtime.activiti.bean.BoxStepActivityBehavior", serviceName);
        addExtensionElement("publish-task-type", "box", serviceTask);

        // contentSource is "field" when a content container field is chosen, with that field's id
        // in contentContainer, and "process" otherwise, which adds no container field.
        addFieldExtension("contentSource", stepDefinition.getContentContainerField() != null ? "field" : "process", serviceTask);
        if (stepDefinition.getContentContainerField() != null) {
            addFieldExtension("contentContainer", stepDefinition.getContentContainerField().getId(), serviceTask);
        }
        // A path with a null or empty id adds neither the path field nor its title.
        if (stepDefinition.getPath() != null && StringUtils.isNotEmpty(stepDefinition.getPath().getId())) {
            addFieldExtension("path", stepDefinition.getPath().getId(), serviceTask);
            addExtensionElement("path_title", stepDefinition.getPath().getTitle(), serviceTask);
        }

        addFlowElement(conversion, serviceTask, true, sequenceFlowCondition);
        return serviceTask;
    }
}
