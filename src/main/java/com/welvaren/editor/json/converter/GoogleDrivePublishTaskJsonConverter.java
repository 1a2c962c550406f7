package com.welvaren.editor.json.converter;

import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ServiceTask;

/**
 * The task that publishes process content to Google Drive.
 */
public class GoogleDrivePublishTaskJsonConverter {

    public static final String ACTIVITY_BEHAVIOR_CLASS = "com.welvaren.runtime.activiti.bean.GoogleDriveStepActivityBehavior";

    /**
     * True for a service task whose class implementation is GoogleDriveStepActivityBehavior.
     */
    public static boolean isEqualServiceTaskType(ServiceTask serviceTask) {
        return ImplementationType.IMPLEMENTATION_TYPE_CLASS.equals(serviceTask.getImplementationType())
                && ACTIVITY_BEHAVIOR_CLASS.equals(serviceTask.getImplementation());
    }

}
