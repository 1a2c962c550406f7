package com.welvaren.runtime.activiti.bean.userlookup;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.Expression;
import org.springframework.stereotype.Component;

/**
 * Evaluates a task field expression against an execution and gives its value as a string.
 */
@Component
public class ExpressionResolver {

    public ExpressionResolver() {
    }

    /**
     * Null for a missing expression or a null value; otherwise the value's string form.
     */
    public String asString(Expression expression, DelegateExecution execution) {
        if (expression == null) {
            return null;
        }
        Object value = expression.getValue(execution);
        return value != null ? value.toString() : null;
    }
}
