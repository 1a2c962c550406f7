/*
 * Chooses which UserIdRetriever applies to the current execution by reading the task's
 * "publishAsType" field expression. The value "process_initiator" selects the initiator retriever,
 * and "user" selects the chained specific-user retriever. A missing field, or any other value,
 * throws ActivitiException. The method only picks a retriever, and the caller then invokes
 * retrieveUserId on it.
 */
package com.welvaren.runtime.activiti.bean.userlookup;

import org.activiti.engine.ActivitiException;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateHelper;
import org.activiti.engine.delegate.Expression;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserIdRetrieverSelector {

    protected static final String EXPRESSION_PUBLISH_AS_TYPE = "publishAsType";
    protected static final String EXPRESSION_PUBLISH_AS_TYPE_VALUE_PROC_INITIATOR = "process_initiator";
    protected static final String EXPRESSION_PUBLISH_AS_TYPE_VALUE_USER = "user";

    private final SpecificUserIdRetriever specificUserIdRetriever;
    private final ProcessInitiatorIdRetriever processInitiatorIdRetriever;
    private final ExpressionResolver expressionResolver;

    @Autowired
    public UserIdRetrieverSelector(SpecificUserIdRetriever specificUserIdRetriever, ProcessInitiatorIdRetriever processInitiatorIdRetriever,
                                   ExpressionResolver expressionResolver) {
        this.specificUserIdRetriever = specificUserIdRetriever;
        this.processInitiatorIdRetriever = processInitiatorIdRetriever;
        this.expressionResolver = expressionResolver;
    }

    public UserIdRetriever selectUserIdRetriever(DelegateExecution execution) {
        final UserIdRetriever userIdRetriever;

        Expression asType = getPublishType(execution);
        // Compares the evaluated value exactly and case-sensitively: "User" or " user" falls to
        // the error branch. A null value also does, since StringUtils.equals is null-safe.
        String publishAsValue = expressionResolver.asString(asType, execution);

        if (StringUtils.equals(publishAsValue, EXPRESSION_PUBLISH_AS_TYPE_VALUE_PROC_INITIATOR)) {
            userIdRetriever = processInitiatorIdRetriever;
        } else if (StringUtils.equals(publishAsValue, EXPRESSION_PUBLISH_AS_TYPE_VALUE_USER)) {
            userIdRetriever = specificUserIdRetriever;
        } else {
            throw new ActivitiException("Publish as type is INCORRECTLY set, expected either 'process_initiator' or 'user' for Store Entity task");
        }
        return userIdRetriever;
    }

    private Expression getPublishType(DelegateExecution execution) {
        Expression asType = getPublishAsTypeExpression(execution);

        if (asType == null) {
            throw new ActivitiException("Publish as type is NOT set, expected either 'process_initiator' or 'user' for Store Entity task");
        }

        return asType;
    }

    /**
     * An overridable wrapper around the static DelegateHelper lookup. It returns null when the
     * field is absent, which getPublishType turns into an exception.
     */
    Expression getPublishAsTypeExpression(DelegateExecution execution) {
        return DelegateHelper.getFieldExpression(execution, EXPRESSION_PUBLISH_AS_TYPE);
    }

}
