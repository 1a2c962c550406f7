package com.welvaren.runtime.activiti.bean;

import com.welvaren.security.SecurityUtils;
import com.welvaren.service.api.UserCache;
import com.welvaren.util.TenantHelper;

import java.io.Serializable;
import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.engine.ActivitiException;
import org.activiti.engine.HistoryService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.repository.ProcessDefinition;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Expression bean that resolves user emails. Every lookup returns "" rather than null when no
 * address is found.
 */
@Component("emailBean")
public class EmailBean implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private static final Logger logger = LoggerFactory.getLogger(EmailBean.class);

    @Autowired
    protected UserCache userCache;

    @Autowired
    protected RepositoryService repositoryService;

    @Autowired
    protected HistoryService historyService;

    /**
     * Resolves the email address for the given user id.
     * Only Activiti 6 users can have emails. Other users are silently ignored and an empty string is returned.
     */
    public String getEmailByUserId(Long userId, DelegateExecution delegateExecution) {
        UserCache.CachedUser cachedUser = userCache.getUser(userId);
        String email = "";
        if (cachedUser != null && cachedUser.getUser() != null && StringUtils.isNotEmpty(cachedUser.getUser().getEmail())) {
        	// An address is returned only when the user's tenant matches the execution's. A user
        	// from another tenant resolves to "".
        	if (TenantHelper.tenantIdEquals(cachedUser.getUser(), delegateExecution)) {
        		email = cachedUser.getUser().getEmail();
        	}
        }
        return email;
    }

    /**
     * Resolves the email address for the given user id.
     * It is assumed that this is an Activiti 6 id.
     */
    public String getEmailByUserId(String userId, DelegateExecution delegateExecution) {
        // A non-numeric id gives "" with a warning instead of failing the process. So does a null
        // id, because Long.valueOf(null) throws NumberFormatException.
        try {
            return getEmailByUserId(Long.valueOf(userId), delegateExecution);
        } catch (NumberFormatException e) {
        	logger.warn("user id " + userId + " is not a long value");
        	return "";
        }
    }

    /**
     * If the user in the specified process variable has a Activiti 6 user account, his/her mail will be looked up and returned.
     * Otherwise (eg. an account is used from another user repository) an empty string will be returned.
     */
    public String getEmail(String field, DelegateExecution execution) {
    	// Only a Long-valued variable counts. A String, missing or empty field falls back to the
    	// process starter.
    	String assignee = resolveFieldValue(field, execution);
    	
    	HistoricProcessInstance historicProcessInstance = historyService.createHistoricProcessInstanceQuery()
    			.processInstanceId(execution.getProcessInstanceId()).singleResult();
    	
    	// A null start user id ends as "" through the NumberFormatException path.
    	if (assignee == null && historicProcessInstance != null) {
    		assignee = historicProcessInstance.getStartUserId();
        }
    	
        return getEmailByUserId(assignee, execution);
    }
    
    /**
     * Tries to resolve the initiator of the process instance
     */
    public String getProcessInitiator(DelegateExecution execution) {
        HistoricProcessInstance historicProcessInstance = historyService.createHistoricProcessInstanceQuery()
    			.processInstanceId(execution.getProcessInstanceId()).singleResult();
        // When a history record exists, its starter is used even if that yields "". The initiator
        // variable is then never consulted.
        if (historicProcessInstance != null) {
        	return getEmailByUserId(historicProcessInstance.getStartUserId(), execution);
        }
    	// Without a history record, the initiator variable named on a start event of the process
    	// whose id equals the definition key is read. The first non-empty one wins.
    	ProcessDefinition processDefinition = repositoryService.getProcessDefinition(execution.getProcessDefinitionId());
    	BpmnModel bpmnModel = repositoryService.getBpmnModel(execution.getProcessDefinitionId());
    	org.activiti.bpmn.model.Process process = null;
    	for (org.activiti.bpmn.model.Process bpmnModelProcess : bpmnModel.getProcesses()) {
    		if (bpmnModelProcess.getId() != null && bpmnModelProcess.getId().equals(processDefinition.getKey())) {
    			process = bpmnModelProcess;
    		}
    	}
    	if (process != null) {
    		List<StartEvent> startEvents = process.findFlowElementsOfType(StartEvent.class);
    		for (StartEvent startEvent : startEvents) {
    			if (startEvent.getInitiator() != null) {
    				// The cast throws ClassCastException if the initiator variable holds a
    				// non-String value.
    				String initiator = (String) execution.getVariable(startEvent.getInitiator());
    				if (StringUtils.isNotEmpty(initiator)) {
    					return getEmailByUserId(initiator, execution);
    				}
    			}
    		}
    	}
        return "";
    }
    
    protected String resolveFieldValue(String field, DelegateExecution execution) {
        String value = null;
        if (StringUtils.isNotEmpty(field)) {
        	Object fieldVariable = execution.getVariable(field);
        	// The instanceof check already excludes null, so only Long values become ids.
        	if (fieldVariable != null && fieldVariable instanceof Long) {
        		value = String.valueOf(fieldVariable);
        	}
        }
        return value;
    }

    /*
     * DEPRECATED
     */
    /** Don't use this anymore from BPMN; use {@code #getEmail(@Long)} instead. Can still be useful to call programmatically (not from BPMN). */
    @Deprecated
    protected String getEmail(String userId) {
        try {
            return getEmail(Long.valueOf(userId));
        } catch (NumberFormatException e) {
        	logger.warn("user id " + userId + " is not a long");
        	return "";
        }
    }

    /** Don't use this anymore from BPMN; it requires a currently active user.
     * Will only return something if the user id comes from a Activiti 6 user. Can still be useful to call programmatically (not from BPMN). */
    @Deprecated
    public String getEmail(Long userId) {
    	// The tenant check below uses the current user's tenant, not the execution's. That is why
    	// an authenticated user is required, and why this fails in asynchronous steps.
    	if (SecurityUtils.getCurrentActivitiAppUser() == null) {
    		throw new ActivitiException("Cannot call this method when no user is currently active (for example in an asynchronous part of the process)");
    	}
    	
        UserCache.CachedUser cachedUser = userCache.getUser(userId);
        String email = "";
        if (cachedUser != null && cachedUser.getUser() != null && StringUtils.isNotEmpty(cachedUser.getUser().getEmail())) {
        	if (SecurityUtils.currentUserTenantIdEquals(cachedUser.getUser().getTenantId())) {
        		email = cachedUser.getUser().getEmail();
        	}
        }
        return email;
    }

}
