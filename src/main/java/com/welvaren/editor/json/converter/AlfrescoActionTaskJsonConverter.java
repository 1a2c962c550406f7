package com.welvaren.editor.json.converter;

import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ServiceTask;

/**
 * The task that runs a content repository action.
 */
public class AlfrescoActionTaskJsonConverter {

    public static final String ACTIVITY_BEHAVIOR_CLASS = "com.welvaren.runtime.activiti.bean.AlfrescoActionActivityBehavior";

    /**
     * True for a service task whose class implementation is AlfrescoActionActivityBehavior.
     */
    public static boolean isEqualServiceTaskType(ServiceTask serviceTask) {
        return ImplementationType.IMPLEMENTATION_TYPE_CLASS.equals(serviceTask.getImplementationType())
                && ACTIVITY_BEHAVIOR_CLASS.equals(serviceTask.getImplementation());
    }

}
