package com.welvaren.runtime.activiti;

import org.activiti.engine.delegate.DelegateExecution;

/**
 * A segment of a {@link RestCallValueExpression}
 *
 */
public abstract class RestCallValueSegment {

    /**
     * The value of this segment as string.
     */
    public abstract String getStringValue(DelegateExecution execution);

}
