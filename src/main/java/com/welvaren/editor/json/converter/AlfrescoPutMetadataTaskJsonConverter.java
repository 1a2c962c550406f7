package com.welvaren.editor.json.converter;

import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ServiceTask;

/**
 * The task that writes process values as document metadata.
 */
public class AlfrescoPutMetadataTaskJsonConverter {

    public static final String ACTIVITY_BEHAVIOR_CLASS = "com.welvaren.runtime.activiti.bean.AlfrescoPutMetadataActivityBehavior";

    /**
     * True for a service task whose class implementation is AlfrescoPutMetadataActivityBehavior.
     */
    public static boolean isEqualServiceTaskType(ServiceTask serviceTask) {
        return ImplementationType.IMPLEMENTATION_TYPE_CLASS.equals(serviceTask.getImplementationType())
                && ACTIVITY_BEHAVIOR_CLASS.equals(serviceTask.getImplementation());
    }

    public static boolean isAlfrescoPutMetadataServiceTask(ServiceTask serviceTask) {
        return isEqualServiceTaskType(serviceTask);
    }
}
