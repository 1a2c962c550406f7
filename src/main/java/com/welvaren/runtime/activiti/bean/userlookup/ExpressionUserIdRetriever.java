/*
 * Reads the user id from a field expression on the executing task, evaluates it to text through
 * ExpressionResolver, and parses that text as a long. Unlike the email retriever it never returns
 * null. A missing field, or text that is not a valid long, raises ActivitiException instead.
 */
package com.welvaren.runtime.activiti.bean.userlookup;

import com.welvaren.editor.json.converter.user.UserElementInfo;

import org.activiti.engine.ActivitiException;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateHelper;
import org.activiti.engine.delegate.Expression;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExpressionUserIdRetriever implements UserIdRetriever {

    private final ExpressionResolver expressionResolver;

    @Autowired
    public ExpressionUserIdRetriever(ExpressionResolver expressionResolver) {
        this.expressionResolver = expressionResolver;
    }

    @Override
    public Long retrieveUserId(DelegateExecution execution, UserElementInfo userElementInfo) {
        Expression activitiUserIdExpression = getRepositoryUserIdExpression(execution, userElementInfo.getUserIdExpressionDescriptor().getXmlKey());
        if (activitiUserIdExpression == null) {
            // Fails at once when the field is absent, and the message names the expected key so
            // the task setup can be corrected.
            throw new ActivitiException("Unable to find expression '" + userElementInfo.getUserIdExpressionDescriptor().getXmlKey() + "'");
        }
        return getUserIdFromExpression(execution, activitiUserIdExpression);
    }

    /**
     * An overridable wrapper around the static DelegateHelper lookup. It returns null when the
     * execution has no field with that name.
     */
    Expression getRepositoryUserIdExpression(DelegateExecution execution, String userIdExpression) {
    	return DelegateHelper.getFieldExpression(execution, userIdExpression);
    }

    private Long getUserIdFromExpression(DelegateExecution execution, Expression expression) {
        String expressionValue = expressionResolver.asString(expression, execution);
        try {
            // Takes the text as is: "42" gives 42, but "abc", "", " 42" or null all throw
            // NumberFormatException, which is rethrown below with the bad value.
            return Long.parseLong(expressionValue);
        } catch (NumberFormatException nfe) {
            throw new ActivitiException("User id has wrong format: " + expressionValue);
        }
    }

}
