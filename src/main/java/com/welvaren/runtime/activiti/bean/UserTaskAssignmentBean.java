package com.welvaren.runtime.activiti.bean;

import com.welvaren.domain.idm.Group;
import com.welvaren.domain.idm.User;
import com.welvaren.service.api.GroupService;
import com.welvaren.service.api.UserService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.activiti.engine.ActivitiException;
import org.activiti.engine.HistoryService;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.history.HistoricProcessInstance;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Returns assignee and candidate ids for user tasks, falling back to the process initiator when
 * nothing else resolves.
 */
@Component("taskAssignmentBean")
public class UserTaskAssignmentBean implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@Inject
	protected HistoryService historyService;
	
	@Inject
	protected UserService userService;

	@Inject
	protected GroupService groupService;
	
	/*
	 * TASK ASSIGNED TO ASSIGNEE
	 */
	public String assignTaskToAssignee(String field, DelegateExecution execution) {
		// The field value wins. Only a null result, from an empty field name or an unset variable,
		// falls back to the initiator.
		String assignee = resolveFieldValue(field, execution);

		// If no assignee, then assign to process initiator
		if (assignee == null) {
			// The initiator is the start user id recorded in history for this process instance.
			HistoricProcessInstance processInstance = historyService.createHistoricProcessInstanceQuery()
				.processInstanceId(execution.getProcessInstanceId())
				.singleResult();

			assignee = processInstance != null ? processInstance.getStartUserId() : null;
		}

		return assignee;
	}
	
	/*
	 * TASK ASSIGNED TO THE GROUP MANAGER
	 */
	public String assignTaskToGroupManagerForField(String fieldId, DelegateExecution execution) {
		return assignTaskToGroupManager(resolveFieldValue(fieldId, execution), execution);
	}

	/**
	 * Fallback order: a user of the group's manager group, then the historic start user, then the
	 * "initiator" variable, and otherwise an exception. A non-numeric group id throws
	 * NumberFormatException before any fallback is tried.
	 */
	public String assignTaskToGroupManager(String groupId, DelegateExecution execution) {
		Group group = null;
		if (groupId != null) {
			group = groupService.getGroup(Long.valueOf(groupId));

			// If group found, check if the group has a manager group
			if (group != null && group.getManagerGroup() != null) {
				Group groupManagerGroup = groupService.getGroup(group.getManagerGroupId(), true, false, false, false, false);
				if (groupManagerGroup.getUsers() != null && groupManagerGroup.getUsers().size() >0) {
					// With several managers, the one picked follows the iteration order of the
					// returned user set.
					User groupManager = groupManagerGroup.getUsers().iterator().next();
					return groupManager.getId().toString();
				}
			}
		}

		// If we don't have a valid group we default to the process initiator
		HistoricProcessInstance processInstance = historyService.createHistoricProcessInstanceQuery()
			.processInstanceId(execution.getProcessInstanceId())
			.singleResult();

		if (processInstance != null && processInstance.getStartUserId() != null) {
			return processInstance.getStartUserId();
		}

		// If initiator can't be found we check for the initiator variable
		Object initiator = execution.getVariable("initiator");
		if (initiator != null) {
			return initiator.toString();
		}

		throw new ActivitiException("Could not assign the task to the group manager" +
				" of group with id '" + groupId +
				"', the user or the process initiator.");
	}
	
	/*
	 * TASK ASSIGNED TO THE GROUP MANAGER OF THE USER'S PRIMARY GROUP
	 */
	public String assignTaskToPrimaryGroupManagerForField(String fieldId, DelegateExecution execution) {
		return assignTaskToPrimaryGroupManagerForUser(resolveFieldValue(fieldId, execution), execution);
	}
	
	/**
	 * Same chain as for a group, but starting from the user's primary group. A user whose group
	 * has no usable manager gets the task only after both initiator sources have come up empty.
	 */
	public String assignTaskToPrimaryGroupManagerForUser(String userId, DelegateExecution execution) {
		User user = null;
		if (userId != null) {
			user = userService.getUser(Long.valueOf(userId));

			// If user found, check if the user has a primary group
			if (user != null && user.getPrimaryGroupId() != null) {
				// Get the group and check if a manager exists
				Group primaryGroup = groupService.getGroup(user.getPrimaryGroupId(), false, false, false, false, true);
				
				if (primaryGroup.getManagerGroup() != null) {
					// Get the manager group and check if it has a user
					Group primaryGroupManagerGroup = groupService.getGroup(primaryGroup.getManagerGroupId(), true, false, false, false, false);
					if (primaryGroupManagerGroup.getUsers() != null && primaryGroupManagerGroup.getUsers().size() > 0) {
						User primaryGroupManager = primaryGroupManagerGroup.getUsers().iterator().next();
						return primaryGroupManager.getId().toString();
					}
				}
			}
		}

		// If we don't have a valid group we default to the process initiator
		HistoricProcessInstance processInstance = historyService.createHistoricProcessInstanceQuery()
			.processInstanceId(execution.getProcessInstanceId())
			.singleResult();

		if (processInstance != null && processInstance.getStartUserId() != null) {
			return processInstance.getStartUserId();
		}

		// If initiator can't be found we check for the initiator variable
		Object initiator = execution.getVariable("initiator");
		if (initiator != null) {
			return initiator.toString();
		}
		
		// In case a user was passed but without any group manager, we'll assign to the user
		if (user != null) {
			// Reached only when the user exists and neither a manager nor any initiator was found.
			return userId;
		}

		throw new ActivitiException("Could not assign the task to the group manager" +
			" of user with id '" + userId +
			"', the user or the process initiator.");
	}

	/**
	 * Finds the initiator from history first, then from the "initiator" variable, and resolves
	 * that user's primary group manager.
	 */
	public String assignTaskToPrimaryGroupManagerForInitiator(DelegateExecution execution) {
		HistoricProcessInstance processInstance = historyService.createHistoricProcessInstanceQuery()
				.processInstanceId(execution.getProcessInstanceId())
				.singleResult();
		
		if (processInstance != null && processInstance.getStartUserId() != null) {
			return assignTaskToPrimaryGroupManagerForUser(processInstance.getStartUserId(), execution);
		} else {
			// Fall back to using the initiator variable in case we have no historic info
			Object initiator = execution.getVariable("initiator");
			if (initiator != null) {
				return assignTaskToPrimaryGroupManagerForUser(initiator.toString(), execution);
			}
		}
		
		throw new ActivitiException("Could not assign the task to the group manager of the process initiator " +
				" since no process initiator could be found.");
	}
	
	/*
	 * TASK ASSIGNED TO THE CANDIDATE USERS
	 */
	public List<String> assignTaskToCandidateUsers(String candidateUsersString, DelegateExecution execution) {
		List<String> candidateUsers = new ArrayList<>();
		String fieldValue = null;
		if (StringUtils.isNotEmpty(candidateUsersString)) {
			
			// Split by comma into individual candidates
			String[] candidateUserArray = candidateUsersString.split(",");
			for (String candidate : candidateUserArray) {
				if (candidate != null) {
					// If candidate is referencing a field we need to resolve the field value
					if (candidate.contains("field(")) {
						// Drops the first six characters and the last one, e.g. "field(assignee)"
						// gives "assignee".
						String fieldCandidate = candidate.substring(6, candidate.length() - 1);

						fieldValue = resolveFieldValue(fieldCandidate, execution);
						// A reference to an unset variable is skipped, not added as null.
						if (fieldValue != null) {
							candidateUsers.add(fieldValue);
						}	
					} else {
						// Else just take the candidate value as-is
						candidateUsers.add(candidate);
					}
				}
			}
		}

		// If no candidate, then assign to process initiator
		if (candidateUsers.size() == 0) {
			// Runs only when no entry resolved. An initiator with an empty id leaves the list
			// empty.
			HistoricProcessInstance processInstance = historyService.createHistoricProcessInstanceQuery()
				.processInstanceId(execution.getProcessInstanceId())
				.singleResult();

			if (processInstance != null && StringUtils.isNotEmpty(processInstance.getStartUserId())) {
				candidateUsers.add(processInstance.getStartUserId());
			}
		}
		return candidateUsers;
	}
	
	/*
	 * TASK ASSIGNED TO THE CANDIDATE GROUPS
	 */
	public List<String> assignTaskToCandidateGroups(String candidateGroupsString, DelegateExecution execution) {
		// Parses the same way as candidate users, but with no initiator fallback, so an empty
		// input gives an empty list.
		List<String> candidateGroups = new ArrayList<>();
		String fieldValue = null;
		if (StringUtils.isNotEmpty(candidateGroupsString)) {
			
			// Split by comma into individual candidates
			String[] candidateGroupArray = candidateGroupsString.split(",");
			for (String candidate : candidateGroupArray) {
				if (candidate != null) {
					// If candidate is referencing a field we need to resolve the field value
					if (candidate.contains("field(")) {
						String fieldCandidate = candidate.substring(6, candidate.length() - 1);

						fieldValue = resolveFieldValue(fieldCandidate, execution);
						if (fieldValue != null) {
							candidateGroups.add(fieldValue);
						}	
					} else {
						// Else just take the candidate value as-is
						candidateGroups.add(candidate);
					}
				}
			}

		}
		return candidateGroups;
	}
	
	
	// HELPER
	protected String resolveFieldValue(String field, DelegateExecution execution) {
		// Unlike the UserInfoBean helper, this returns a String variable as is. A variable of any
		// other non-Long type fails the cast.
		String value = null;
		if (StringUtils.isNotEmpty(field)) {
			Object fieldVariable = execution.getVariable(field);
			if (fieldVariable != null) {
				if (fieldVariable instanceof Long) {
					value = String.valueOf(fieldVariable);
				} else {
					value = (String) fieldVariable;
				}
			}
		}

		return value;
	}

}
