package com.welvaren.editor.json.converter;

import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ServiceTask;

/**
 * The task that stores a data-model entity.
 */
public class StoreEntityTaskJsonConverter {

    public static final String DELEGATE_EXPRESSION = "${activiti_storeEntityDelegate}";

    /**
     * True for a service task implemented by the delegate expression ${activiti_storeEntityDelegate}.
     */
    public static boolean isStoreEntityServiceTask(ServiceTask serviceTask) {
        return ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION.equals(serviceTask.getImplementationType())
                && DELEGATE_EXPRESSION.equals(serviceTask.getImplementation());
    }
}
