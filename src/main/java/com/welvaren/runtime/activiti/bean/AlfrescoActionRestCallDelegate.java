/*
 * Deprecated delegate form of the same action: a JavaDelegate that passes the execution to
 * AlfrescoContentActionExecutor and prints any exception's stack trace instead of failing the
 * step, with no authorization handling.
 */
package com.welvaren.runtime.activiti.bean;

import com.welvaren.runtime.activiti.AlfrescoContentActionExecutor;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Deprecated
@Component("activiti_alfrescoActionRestCallDelegate")
public class AlfrescoActionRestCallDelegate implements JavaDelegate {

    @Autowired
    protected AlfrescoContentActionExecutor    alfrescoContentActionExecutor;

    public void execute(DelegateExecution execution) {
        try {
            alfrescoContentActionExecutor.executeAction(execution);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
