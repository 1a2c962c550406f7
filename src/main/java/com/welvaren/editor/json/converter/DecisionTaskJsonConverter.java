package com.welvaren.editor.json.converter;

import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ServiceTask;

/**
 * The task that evaluates a decision table (its key in the field decisionTableReferenceKey).
 */
public class DecisionTaskJsonConverter {

    public static final String DELEGATE_EXPRESSION = "${activiti_executeDecisionDelegate}";

    /**
     * True for a service task implemented by the delegate expression ${activiti_executeDecisionDelegate}.
     */
    public static boolean isExecuteDecisionServiceTask(ServiceTask serviceTask) {
        return ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION.equals(serviceTask.getImplementationType())
                && DELEGATE_EXPRESSION.equals(serviceTask.getImplementation());
    }
}
