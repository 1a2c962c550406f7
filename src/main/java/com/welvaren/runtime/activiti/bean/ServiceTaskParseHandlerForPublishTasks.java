/*
 * During BPMN parsing, gives each service task an activity behavior chosen by testing it against
 * six task-type checks in a fixed order. The first check that matches sets the corresponding
 * behavior field on the task, and a task matching none falls through to the inherited service-task
 * handling. The behavior objects reach the class only through the setters and are read directly by
 * executeParse, so all six should be set before any process definition is parsed.
 */
package com.welvaren.runtime.activiti.bean;

import com.welvaren.editor.json.converter.AlfrescoActionTaskJsonConverter;
import com.welvaren.editor.json.converter.AlfrescoGetMetadataTaskJsonConverter;
import com.welvaren.editor.json.converter.AlfrescoPublishTaskJsonConverter;
import com.welvaren.editor.json.converter.AlfrescoPutMetadataTaskJsonConverter;
import com.welvaren.editor.json.converter.BoxPublishTaskJsonConverter;
import com.welvaren.editor.json.converter.GoogleDrivePublishTaskJsonConverter;

import org.activiti.bpmn.model.ServiceTask;
import org.activiti.engine.impl.bpmn.parser.BpmnParse;
import org.activiti.engine.impl.bpmn.parser.handler.ServiceTaskParseHandler;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean, but none of the behavior fields carries an injection annotation, so
 * they get values only when their setters are called.
 */
@Component
public class ServiceTaskParseHandlerForPublishTasks extends ServiceTaskParseHandler {

    /**
     * Each behavior field holds one shared instance that is attached to every matching task, so it
     * serves all such tasks in all parsed definitions.
     */
    protected BoxStepActivityBehavior boxStepActivityBehavior;
    protected GoogleDriveStepActivityBehavior googleDriveStepActivityBehavior;

    protected AlfrescoPublishActivityBehavior alfrescoPublishActivityBehavior;
    protected AlfrescoGetMetadataActivityBehavior alfrescoGetMetadataActivityBehavior;
    protected AlfrescoPutMetadataActivityBehavior alfrescoPutMetadataActivityBehavior;
    protected AlfrescoActionActivityBehavior alfrescoActionActivityBehavior;

    /**
     * Checks run in the order written, so a task that satisfies more than one check receives the
     * behavior of the earliest; reordering the branches changes which behavior wins.
     */
    @Override
    protected void executeParse(BpmnParse bpmnParse, ServiceTask serviceTask) {
        if (AlfrescoPublishTaskJsonConverter.isEqualServiceTaskType(serviceTask)) {
            serviceTask.setBehavior(alfrescoPublishActivityBehavior);
        } else if (AlfrescoGetMetadataTaskJsonConverter.isEqualServiceTaskType(serviceTask)) {
            serviceTask.setBehavior(alfrescoGetMetadataActivityBehavior);
        } else if (AlfrescoPutMetadataTaskJsonConverter.isEqualServiceTaskType(serviceTask)) {
            serviceTask.setBehavior(alfrescoPutMetadataActivityBehavior);
        } else if (AlfrescoActionTaskJsonConverter.isEqualServiceTaskType(serviceTask)) {
            serviceTask.setBehavior(alfrescoActionActivityBehavior);
        } else if (BoxPublishTaskJsonConverter.isEqualServiceTaskType(serviceTask)) {
            serviceTask.setBehavior(boxStepActivityBehavior);
        } else if (GoogleDrivePublishTaskJsonConverter.isEqualServiceTaskType(serviceTask)) {
            serviceTask.setBehavior(googleDriveStepActivityBehavior);
        } else {
            // Reached only when no publish type matched, so those tasks keep the default
            // handling.
            super.executeParse(bpmnParse, serviceTask);
        }
    }

    /**
     * The setters are the only way the behavior fields are filled; a field that is never set
     * leaves null as the behavior of its matching tasks.
     */
    public void setBoxStepActivityBehavior(BoxStepActivityBehavior boxStepActivityBehavior) {
        this.boxStepActivityBehavior = boxStepActivityBehavior;
    }

    public void setGoogleDriveStepActivityBehavior(GoogleDriveStepActivityBehavior googleDriveStepActivityBehavior) {
        this.googleDriveStepActivityBehavior = googleDriveStepActivityBehavior;
    }

    public void setAlfrescoPublishActivityBehavior(AlfrescoPublishActivityBehavior alfrescoPublishActivityBehavior) {
        this.alfrescoPublishActivityBehavior = alfrescoPublishActivityBehavior;
    }

    public void setAlfrescoGetMetadataActivityBehavior(AlfrescoGetMetadataActivityBehavior alfrescoGetMetadataActivityBehavior) {
        this.alfrescoGetMetadataActivityBehavior = alfrescoGetMetadataActivityBehavior;
    }

    public void setAlfrescoPutMetadataActivityBehavior(AlfrescoPutMetadataActivityBehavior alfrescoPutMetadataActivityBehavior) {
        this.alfrescoPutMetadataActivityBehavior = alfrescoPutMetadataActivityBehavior;
    }

    public void setAlfrescoActionActivityBehavior(AlfrescoActionActivityBehavior alfrescoActionActivityBehavior) {
        this.alfrescoActionActivityBehavior = alfrescoActionActivityBehavior;
    }

}
