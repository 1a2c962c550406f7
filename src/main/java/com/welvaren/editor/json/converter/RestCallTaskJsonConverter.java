package com.welvaren.editor.json.converter;

import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ServiceTask;

/**
 * The task that calls a REST endpoint.
 */
public class RestCallTaskJsonConverter {

    public static final String DELEGATE_EXPRESSION = "${activiti_restCallDelegate}";

    /**
     * True for a service task implemented by the delegate expression ${activiti_restCallDelegate}.
     */
    public static boolean isRestCallTask(ServiceTask serviceTask) {
        return ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION.equals(serviceTask.getImplementationType())
                && DELEGATE_EXPRESSION.equals(serviceTask.getImplementation());
    }
}
