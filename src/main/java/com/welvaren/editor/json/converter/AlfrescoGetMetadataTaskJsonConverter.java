package com.welvaren.editor.json.converter;

import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ServiceTask;

/**
 * The task that reads document metadata into process variables.
 */
public class AlfrescoGetMetadataTaskJsonConverter {

    public static final String ACTIVITY_BEHAVIOR_CLASS = "com.welvaren.runtime.activiti.bean.AlfrescoGetMetadataActivityBehavior";

    /**
     * True for a service task whose class implementation is AlfrescoGetMetadataActivityBehavior.
     */
    public static boolean isEqualServiceTaskType(ServiceTask serviceTask) {
        return ImplementationType.IMPLEMENTATION_TYPE_CLASS.equals(serviceTask.getImplementationType())
                && ACTIVITY_BEHAVIOR_CLASS.equals(serviceTask.getImplementation());
    }

    public static boolean isAlfrescoGetMetadataServiceTask(ServiceTask serviceTask) {
        return isEqualServiceTaskType(serviceTask);
    }
}
