package com.welvaren.runtime.activiti;

import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.delegate.JavaDelegate;

/**
 * Abstract helper for delegate beans.<br>
 * <p>
 * Provides very simple methods to pick frequently used fields from the {@link DelegateExecution}
 */
public abstract class BaseKickstartDelegate implements JavaDelegate {

    /**
     * Requires a String result. Null or any other type throws IllegalArgumentException that names
     * the expression text.
     */
    protected String getExpressionAsString(Expression expression, DelegateExecution execution) {
        Object value = expression.getValue(execution);
        if (value instanceof String) {
            return (String) value;
        } else {
            throw new IllegalArgumentException("Expression does not resolve to a string or is null: " + expression.getExpressionText());
        }
    }

    /**
     * Extracts an optional string value from the expression. If the expression resolves to null, null is returned. If the expression result is not a string, an illegal argument exception is
     * thrown.
     */
    protected String getOptionaExpressionAsString(Expression expression, DelegateExecution execution) {
        Object value = expression.getValue(execution);
        if (value instanceof String) {
            return (String) value;
        } else {
            if (value == null) {
                return null; // Evaluates to null!
            } else {
                throw new IllegalArgumentException("Expression does not resolve to a string or is null: " + expression.getExpressionText());
            }
        }
    }

    /**
     * Returns all {@link ExtensionElement} for the current task.
     */
    protected Map<String, List<ExtensionElement>> getExtensionElements(DelegateExecution execution, RepositoryService repositoryService) {
        // The execution must be positioned on an activity of its own process definition's model,
        // since the current activity id is used to find the flow element.
        BpmnModel bpmnModel = repositoryService.getBpmnModel(execution.getProcessDefinitionId());
        FlowElement flowElement = bpmnModel.getFlowElement(execution.getCurrentActivityId());
        return flowElement.getExtensionElements();
    }

}
