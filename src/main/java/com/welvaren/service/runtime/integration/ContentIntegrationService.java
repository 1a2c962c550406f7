/*
 * Completes the current user's open tasks whose definition key equals a content service id, such
 * as "box", "google-drive" or a repository service id passed in by the caller.
 */
package com.welvaren.service.runtime.integration;

import com.welvaren.security.SecurityUtils;
import com.welvaren.service.exception.InternalServerErrorException;

import java.util.List;

import org.activiti.engine.TaskService;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ContentIntegrationService {

	@Autowired
	private TaskService taskService;

	public void signalAlfrescoContentTasks(String serviceId) {
		signalContentTasks(serviceId);
	}

	public void signalBoxTasks() {
		signalContentTasks("box");
	}

	public void signalGoogleDriveTasks() {
		signalContentTasks("google-drive");
	}

	private void signalContentTasks(String taskDefinitionKey) {

		Long currentUserId = SecurityUtils.getCurrentUserId();

		// Matches tasks by assignee, compared as the string form of the user id, and by definition
		// key; any failure, including a null current user id, is rethrown as
		// InternalServerErrorException naming the key.
		try {
			// Find all tasks assigned to current user, and find content tasks

			// TODO: improve this is this isn't optimal
			List<Task> activeUserTasks = taskService.createTaskQuery().taskAssignee(currentUserId.toString())
					.taskDefinitionKey(taskDefinitionKey).list();

			for (Task task : activeUserTasks) {
				taskService.complete(task.getId());
			}
		} catch (Exception e) {
			throw new InternalServerErrorException("Error while automatically complete the " + taskDefinitionKey + " tasks.");
		}
	}
}
