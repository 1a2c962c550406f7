/*
 * Strategy for resolving a user id from a running execution and the task's user settings.
 */
package com.welvaren.runtime.activiti.bean.userlookup;

import com.welvaren.editor.json.converter.user.UserElementInfo;

import org.activiti.engine.delegate.DelegateExecution;

public interface UserIdRetriever {

    Long retrieveUserId(DelegateExecution execution, UserElementInfo userElementInfo);

}
