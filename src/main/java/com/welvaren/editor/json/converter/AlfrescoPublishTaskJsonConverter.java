package com.welvaren.editor.json.converter;

import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ServiceTask;

/**
 * The task that publishes process content to the content repository.
 */
public class AlfrescoPublishTaskJsonConverter {

    public static final String ACTIVITY_BEHAVIOR_CLASS = "com.welvaren.runtime.activiti.bean.AlfrescoPublishActivityBehavior";

    /**
     * True for a service task whose class implementation is AlfrescoPublishActivityBehavior.
     */
    public static boolean isEqualServiceTaskType(ServiceTask serviceTask) {
        return ImplementationType.IMPLEMENTATION_TYPE_CLASS.equals(serviceTask.getImplementationType())
                && ACTIVITY_BEHAVIOR_CLASS.equals(serviceTask.getImplementation());
    }

}
