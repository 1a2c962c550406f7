/*
 * Bean methods called from user-task events that email the assignee or the candidates of a task,
 * and add the members of each candidate group's manager group as task participants. Involving
 * managers can be switched off by configuration, and delivery of the emails is delegated to the
 * email handler.
 */
package com.welvaren.runtime.activiti.bean;

import com.welvaren.domain.idm.Group;
import com.welvaren.domain.idm.User;
import com.welvaren.service.api.GroupService;
import com.welvaren.service.api.UserCache;

import java.io.Serializable;
import java.util.Optional;
import java.util.Set;

import org.activiti.engine.TaskService;
import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component("taskAssignmentListener")
public class UserTaskAssignmentListener implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	protected Environment env;

	@Autowired
	protected UserCache userCache;

	@Autowired
	protected GroupService groupService;

	@Autowired
	protected TaskService taskService;

	@Autowired
	protected UserTaskEmailHandler userTaskEmailHandler;

	/**
	 * Send an email notification out to the assignee, if any is set.
	 */
	public void sendNotification(DelegateTask delegateTask) {
		// The assignee id is looked up in the user cache; if there is no cache entry, or the entry
		// holds no user, nothing is sent. The task is cast to Task, so the engine's task object
		// must implement it.
		Optional.ofNullable(userCache.getUser(delegateTask.getAssignee()))
			.map(UserCache.CachedUser::getUser)
			.ifPresent(cachedUser ->
				userTaskEmailHandler.sendNotificationToUser(cachedUser, (Task) delegateTask, getProcessName(delegateTask))
			);
	}

	/**
	 * Send an email notification out to the candidates of the task.
	 */
	public void sendGroupNotification(DelegateTask delegateTask) {
		// All candidate identity links are passed on unfiltered, and choosing the recipients is
		// left to the handler.
		userTaskEmailHandler.sendNotificationToGroup(delegateTask.getCandidates(), (Task) delegateTask);
	}

	/**
	 * Add the users of the manager group of each candidate group as participants of the task.
	 */
	public void involveGroupManager(DelegateTask task) {
		if (doInvolveGroupManager()) {
			Set<IdentityLink> identityLinks = task.getCandidates();
			if (identityLinks != null) {
				for (IdentityLink identityLink : identityLinks) {
					// Only candidate links that name a group count; links for single users are
					// skipped.
					if (identityLink.getType().equals("candidate") && identityLink.getGroupId() != null) {
						// The group id must be numeric text, or Long.valueOf throws
						// NumberFormatException and the listener fails.
						Long groupId = Long.valueOf(identityLink.getGroupId());
						Group group = groupService.getGroup(groupId, false, false, false, false, true);
						if (group != null && group.getManagerGroup() != null) {
							// Get the manager group and check if it has users
							Set<User> groupManagers = group.getManagerGroup().getUsers();
							if (groupManagers != null) {
								for (User groupManager : groupManagers) {
									String userId = String.valueOf(groupManager.getId());
									// Every user of the manager group is linked as a participant,
									// with one call per user.
									taskService.addUserIdentityLink(task.getId(), userId, "participant");
								}
							}
						}
					}
				}
			}
		}
	}

	public boolean doInvolveGroupManager() {
		String involveGroupManager = env.getProperty("app.runtime.groupTasks.involveGroupManager.enabled");
		// An unset property gives null, which keeps the feature enabled. Only the text false, in
		// any case, turns it off, so a value such as no still leaves it on.
		return !"false".equalsIgnoreCase(involveGroupManager); // enabled by default
	}
	
	/**
	 * Reads the repository service from the engine's current context, so it works only while the
	 * engine is executing a command, as during a task event.
	 */
	private String getProcessName(DelegateTask delegateTask) {
		ProcessDefinition processDefinition = Context.getProcessEngineConfiguration().getRepositoryService()
				.getProcessDefinition(delegateTask.getProcessDefinitionId());
		String name = "Process ";
		// For a definition named Invoice the result is Process Invoice; with a null or empty name
		// it falls back to Process followed by the definition id.
		if (StringUtils.isNotEmpty(processDefinition.getName())) {
			return name + processDefinition.getName();
		}
		return name + processDefinition.getId();
	}

}
