package com.welvaren.service.runtime;

import java.util.Iterator;
import java.util.Map;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Starts process instances.
 */
@Service
@Transactional("activitiTransactionManager")
public class ActivitiService {

  @Autowired
  private RuntimeService runtimeService;


  /**
   * Start a process instance based on a given process definition id, without a business key.
   * 
   * @return the started process instance
   */
  public ProcessInstance startProcessInstance(final String processDefinitionId, final Map<String, Object> variables,  
      final String processInstanceName) {
    // Delegates with a null business key.
    return startProcessInstance(processDefinitionId, variables, processInstanceName, null);
  }
  /**
   * Start a process instance based on a given process definition id.
   * 
   * @return the started process instance
   */
  public ProcessInstance startProcessInstance(final String processDefinitionId, final Map<String, Object> variables,  
      final String processInstanceName, String businessKey) {
    
    ProcessInstanceBuilder builder = runtimeService.createProcessInstanceBuilder();
    builder.processDefinitionId(processDefinitionId);
    builder.businessKey(businessKey);
    // Null variables are allowed and simply start the instance without variables. Each entry is
    // set as a separate process variable.
    if (variables != null) { 
      Iterator entries = variables.entrySet().iterator(); 
      while (entries.hasNext()) {
          Map.Entry thisEntry = (Map.Entry) entries.next();
          String key = (String) thisEntry.getKey();
          Object value = thisEntry.getValue();
          builder.variable(key, value);
      }
    }
    builder.name(processInstanceName);
    // Runs inside the class-level transaction on activitiTransactionManager, so the start rolls
    // back if the surrounding call fails.
    ProcessInstance processInstance = builder.start();
    return processInstance;
  }

}
