/*
 * Strategy for looking up a user from a service task model rather than a running execution.
 */
package com.welvaren.runtime.activiti.bean.userlookup;

import com.welvaren.editor.json.converter.user.UserElementInfo;

import org.activiti.bpmn.model.ServiceTask;

public interface UserRetriever {

    UserLookUpResult retrieveUser(UserElementInfo userElementInfo, ServiceTask serviceTask);

}
