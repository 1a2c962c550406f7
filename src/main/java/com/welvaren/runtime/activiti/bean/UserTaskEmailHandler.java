/*
 * Queues task-created emails for a task's assignee or its candidates through the email service. A
 * task without a process definition counts as standalone and is always notified; a process task is
 * notified only when its BPMN flow element carries an allow-send-email extension whose first
 * element reads true. For candidate notifications, each candidate group and each of its child
 * groups gets one email detail filled with that group's member emails. Candidate users are emailed
 * only when no group detail was built. Task variables are read from the task service and attached
 * to each detail.
 */
package com.welvaren.runtime.activiti.bean;

import com.welvaren.domain.idm.Group;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.idm.UserStatus;
import com.welvaren.service.api.GroupService;
import com.welvaren.service.api.UserCache;
import com.welvaren.service.common.EmailService;
import com.welvaren.service.common.UserTaskEmailDetails;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.TaskService;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class UserTaskEmailHandler {

    protected final EmailService emailService;
    protected final GroupService groupService;
    protected final UserCache userCache;
    protected final RepositoryService repositoryService;
    protected final TaskService taskService;

    private static final String ALLOW_SEND_EMAIL_EXTENSION = "allow-send-email";

    public UserTaskEmailHandler(EmailService emailService, GroupService groupService, UserCache userCache,
                                RepositoryService repositoryService, TaskService taskService) {
        this.emailService = emailService;
        this.groupService = groupService;
        this.userCache = userCache;
        this.repositoryService = repositoryService;
        this.taskService = taskService;
    }

    /**
     * Reads only the first allow-send-email element and parses it with Boolean.parseBoolean, so
     * "true" or "TRUE" allow sending while "yes", an empty text or a missing extension do not.
     */
    private boolean isSendEmailAllowed(Map<String, List<ExtensionElement>> extensionElements) {
        if (extensionElements.containsKey(ALLOW_SEND_EMAIL_EXTENSION)) {
            List<ExtensionElement> allowSendEmailList = extensionElements.get(ALLOW_SEND_EMAIL_EXTENSION);
            if (CollectionUtils.isNotEmpty(allowSendEmailList)) {
                return Boolean.parseBoolean(allowSendEmailList.get(0).getElementText());
            }
        }
        return false;
    }

    public void sendNotificationToUser(User user, Task task, String taskCreator) {
        Map<String, List<ExtensionElement>> extensionElements = new HashMap<>();
        UserTaskEmailDetails userTaskEmailDetails;
        // A standalone task has no process definition, so no BPMN extension elements can be looked
        // up and the email is sent without the allow check.
        boolean isStandaloneTask = task.getProcessDefinitionId() == null;
        if (!isStandaloneTask) {
            extensionElements = getExtensionElements(task);
            userTaskEmailDetails = new UserTaskEmailDetails(task, extensionElements);
        } else {
            userTaskEmailDetails = new UserTaskEmailDetails(task);
        }
        userTaskEmailDetails.setEmails(Collections.singleton(user.getEmail()));
        userTaskEmailDetails.setTaskCreator(taskCreator);
        // Variables are fetched before the allow check, so this call is made even when no email
        // ends up queued.
        userTaskEmailDetails.setVariables(taskService.getVariables(task.getId()));
        // The assignee kind follows the user's status; a status other than pending or active gives
        // null, which is passed on to the email service as is.
        UserTaskEmailDetails.TaskAssignee taskAssignee = getTaskAssignee(user);
        if (isStandaloneTask || isSendEmailAllowed(extensionElements)) {
            emailService.queueTaskCreated(userTaskEmailDetails, taskAssignee);
        }
    }

    public void sendNotificationToGroup(Set<IdentityLink> identityLinks, Task task) {

        boolean isStandaloneTask = task.getProcessDefinitionId() == null;
        Map<String, List<ExtensionElement>> extensionElements = isStandaloneTask ? new HashMap<>() : getExtensionElements(task);

        if (isStandaloneTask || isSendEmailAllowed(extensionElements)) {
            Map<String, Object> variables = getVariables(task);
            // Group ids from the identity links are parsed as longs, so a non-numeric group id
            // throws NumberFormatException and stops all group notifications.
            Set<UserTaskEmailDetails> userTaskEmailDetailsForUsersInCandidateGroups = identityLinks.stream()
                .map(IdentityLink::getGroupId)
                .filter(Objects::nonNull)
                .map(Long::valueOf)
                .map(id -> {
                    Set<Group> candidateGroups = new HashSet<>();
                    Group group = groupService.getGroup(id, false, false, false, true);
                    candidateGroups.add(group);
                    // Child groups of each candidate group are notified too, each as its own
                    // detail carrying its own id and name.
                    candidateGroups.addAll(groupService.getChildrenGroups(id));
                    return candidateGroups;
                })
                .flatMap(Collection::stream)
                .map(candidateGroup -> {
                    UserTaskEmailDetails userTaskEmailDetails = isStandaloneTask
                        ? new UserTaskEmailDetails(task) : new UserTaskEmailDetails(task, extensionElements);
                    userTaskEmailDetails.setGroupId(candidateGroup.getId());
                    userTaskEmailDetails.setGroupName(candidateGroup.getName());
                    userTaskEmailDetails.setVariables(variables);
                    return userTaskEmailDetails;
                })
                .peek(emailTaskDetails -> emailTaskDetails.getEmails().addAll(emailService.getEmailsForUsersOfGroup(emailTaskDetails.getGroupId())))
                .collect(Collectors.toSet());

            userTaskEmailDetailsForUsersInCandidateGroups.forEach(emailTaskDetail -> emailService.queueTaskCreated(
                emailTaskDetail, UserTaskEmailDetails.TaskAssignee.CANDIDATE_GROUP));

            // Candidate users are only a fallback: if any candidate group produced a detail, user
            // links on the same task are not emailed.
            if (userTaskEmailDetailsForUsersInCandidateGroups.isEmpty()) {
                Set<UserTaskEmailDetails> userTaskEmailDetailsForCandidateUsers = identityLinks.stream()
                    .map(IdentityLink::getUserId)
                    .filter(Objects::nonNull)
                    .map(Long::valueOf)
                    .map(userCache::getUser)
                    .filter(Objects::nonNull)
                    .map(UserCache.CachedUser::getUser)
                    .map(user -> {
                        UserTaskEmailDetails userTaskEmailDetails = isStandaloneTask
                            ? new UserTaskEmailDetails(task) : new UserTaskEmailDetails(task, extensionElements);
                        userTaskEmailDetails.setEmails(Collections.singleton(user.getEmail()));
                        userTaskEmailDetails.setVariables(variables);
                        return userTaskEmailDetails;
                    })
                    .collect(Collectors.toSet());

                userTaskEmailDetailsForCandidateUsers.forEach(emailTaskDetail -> emailService.queueTaskCreated(
                    emailTaskDetail, UserTaskEmailDetails.TaskAssignee.CANDIDATE_USER));
            }
        }
    }

    private Map<String, List<ExtensionElement>> getExtensionElements(Task task) {
        ProcessDefinition processDefinition = repositoryService.getProcessDefinition(task.getProcessDefinitionId());
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinition.getId());
        // The flow element is looked up by the task definition key in the deployed BPMN model; its
        // extension elements map element names to lists of elements.
        return bpmnModel.getFlowElement(task.getTaskDefinitionKey()).getExtensionElements();
    }

    private UserTaskEmailDetails.TaskAssignee getTaskAssignee(User user) {
        UserStatus userStatus = user.getStatus();
        // Calls equals on the status, so the user must have a non-null status.
        if (userStatus.equals(UserStatus.PENDING)) {
            return UserTaskEmailDetails.TaskAssignee.EMAIL;
        } else if (userStatus.equals(UserStatus.ACTIVE)) {
            return UserTaskEmailDetails.TaskAssignee.USER;
        }
        return null;
    }

    private Map<String, Object> getVariables(Task task) {
        // Tasks outside a process instance get an empty mutable map instead of a task service
        // lookup.
        if (task.getProcessInstanceId() != null) {
            return taskService.getVariables(task.getId());
        }
        return new HashMap<>();
    }
}
