/*
 * Changes the assignment of a user task that is already active in the same process instance, found
 * by its task definition key. The four field expressions are checked in the order assignee,
 * candidateUsers, candidateGroups, formFieldAssignee. The first one that is set is applied and the
 * rest are ignored, and when none is set execution fails.
 */
package com.welvaren.runtime.activiti;

import org.activiti.engine.TaskService;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.task.Task;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KickstartAssignTaskDelegate extends BaseKickstartDelegate {

  private static final Logger logger = LoggerFactory.getLogger(KickstartAssignTaskDelegate.class);

  private Expression taskDefinitionKey;
  private Expression assignee;
  private Expression formFieldAssignee;
  private Expression candidateUsers;
  private Expression candidateGroups;

  @Override
  public void execute(DelegateExecution execution) {
    // The key is mandatory because the task query below needs it.
    if (taskDefinitionKey == null) {
      throw new IllegalStateException("No taskDefinitionKey expression defined");
    }

    String key = getExpressionAsString(taskDefinitionKey, execution);

    TaskService taskService = Context.getProcessEngineConfiguration().getTaskService();
    // singleResult returns null when no task matches and throws when more than one matches, for
    // example when a multi-instance task has several active instances.
    Task taskOnExecution = taskService.createTaskQuery()
        .processInstanceId(execution.getProcessInstanceId())
        .taskDefinitionKey(key)
        .singleResult();

    if (taskOnExecution == null) {
      throw new IllegalStateException("No usertask active with task definition key '" + key + "' in process: " + execution.getProcessInstanceId());
    }

    if (assignee != null) {
      taskService.setAssignee(taskOnExecution.getId(), getExpressionAsString(assignee, execution));

    } else if (candidateUsers != null) {
      // Setting the assignee to null and then adding candidates
      taskService.setAssignee(taskOnExecution.getId(), null);

      // Candidate users are comma separated, and empty entries between commas are dropped. An
      // entry written as field(name) is replaced by the value of process variable name. For
      // example, field(manager) has length 14, so substring(6, 13) gives manager.
      String[] users = StringUtils.split(getExpressionAsString(candidateUsers, execution), ",");
      for (String user : users) {
        if (user.startsWith("field(")) {
          String fieldName = "unknown";
          try {
            fieldName = user.substring(6, user.length() - 1);
            // If the substring or the variable read throws, a warning is logged and the entry is
            // added exactly as written.
            user = String.valueOf(execution.getVariable(fieldName));
          } catch (Exception ex) {
            logger.warn("Error evaluating variable: "+fieldName);
          }
        }

        taskService.addCandidateUser(taskOnExecution.getId(), user);
      }

    } else if (candidateGroups != null) {
      // Setting the assignee to null and then adding candidates
      taskService.setAssignee(taskOnExecution.getId(), null);

      // Groups follow the same comma splitting and field(name) substitution as candidate users.
      String[] groups = StringUtils.split(getExpressionAsString(candidateGroups, execution), ",");
      for (String group : groups) {
        if (group.startsWith("field(")) {
          String fieldName = "unknown";
          try {
            fieldName = group.substring(6, group.length() - 1);
            group = String.valueOf(execution.getVariable(fieldName));
          } catch (Exception ex) {
            logger.warn("Error evaluating variable: "+fieldName);
          }
        }

        taskService.addCandidateGroup(taskOnExecution.getId(), group);
      }

    } else if (formFieldAssignee != null) {
      // The formFieldAssignee value is used directly as the assignee, with no field(name)
      // substitution.
      taskService.setAssignee(taskOnExecution.getId(), getExpressionAsString(formFieldAssignee, execution));
    } else {
      throw new IllegalStateException("Either assignee, formField, candidateUser or candidateGroup is required");
    }
  }
}
