package com.welvaren.service.runtime;

import com.welvaren.domain.idm.Group;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.integration.AlfrescoEndpoint;
import com.welvaren.service.api.GroupHierarchyCache;
import com.welvaren.service.api.GroupService;
import com.welvaren.service.exception.NotFoundException;
import com.welvaren.service.exception.NotPermittedException;
import com.welvaren.util.TaskUtil;
import com.welvaren.util.TenantHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.activiti.engine.HistoryService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricIdentityLink;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.IdentityLinkType;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Decides what a user may see and do with tasks, process instances, apps and repository endpoints.
 *
 * <p>A user may see a task when the user is its assignee or owner, is named in one of its identity links (candidate,
 * participant, ...), is a member of a group named in one of its identity links or of a group below that group, may
 * see its process instance, or may see its parent task (checklist tasks belong to their parent).</p>
 *
 * <p>A user may see a process instance when the user started it, is named (alone or through a group, as above) in
 * one of its identity links, or is the assignee or owner of one of its tasks or named in one of the tasks' identity
 * links.</p>
 */
@Service
public class PermissionService {

    @Autowired
    protected HistoryService historyService;

    @Autowired
    protected TaskService taskService;

    @Autowired
    protected RepositoryService repositoryService;

    @Autowired
    protected GroupService groupService;

    @Autowired
    protected GroupHierarchyCache groupHierarchyCache;

    @PersistenceContext
    protected EntityManager entityManager;

    /**
     * The task (running or finished), when the user may see it. Throws NotFoundException when no task has the id,
     * NotPermittedException when the user (or no user) may not see it.
     */
    public HistoricTaskInstance validateReadPermissionOnTask(User user, String taskId) {
        HistoricTaskInstance task = historyService.createHistoricTaskInstanceQuery().taskId(taskId).singleResult();
        if (task == null) {
            throw new NotFoundException("Task with id: " + taskId + " does not exist");
        }
        if (user == null || !hasReadPermissionOnTask(user, task, new UserGroups(user))) {
            throw new NotPermittedException("User is not allowed to work with task " + taskId);
        }
        return task;
    }

    /**
     * Throws NotPermittedException unless the user is the task's assignee or owner, or started the task's process
     * instance and the task lets the initiator complete it.
     */
    public void checkIfUserCanCompleteTask(User user, Task task) {
        if (user != null) {
            String userId = String.valueOf(user.getId());
            if (userId.equals(task.getAssignee()) || userId.equals(task.getOwner())) {
                return;
            }
            if (TaskUtil.isInitiatorCanCompleteTask(task, repositoryService) && TaskUtil.isProcessInitiator(task, user, historyService)) {
                return;
            }
        }
        throw new NotPermittedException("User is not allowed to complete task " + task.getId());
    }

    /**
     * Whether the user is one of the task's candidate users or a member of one of its candidate groups (or of a
     * group below one).
     */
    public boolean canClaimTask(User user, Task task) {
        if (user == null) {
            return false;
        }
        String userId = String.valueOf(user.getId());
        UserGroups userGroups = new UserGroups(user);
        for (IdentityLink identityLink : taskService.getIdentityLinksForTask(task.getId())) {
            if (IdentityLinkType.CANDIDATE.equals(identityLink.getType())
                    && (userId.equals(identityLink.getUserId()) || userGroups.isMemberOfGroupOrChildGroup(identityLink.getGroupId()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the user may see the process instance (false as well when there is none with the id).
     */
    public boolean hasReadPermissionOnProcessInstance(User user, String processInstanceId) {
        if (user == null || processInstanceId == null) {
            return false;
        }
        return hasReadPermissionOnProcessInstance(user, processInstanceId, new UserGroups(user));
    }

    /**
     * Whether the app exists and has a deployment in the user's tenant.
     */
    public boolean hasReadPermissionOnRuntimeApp(User user, Long appDefinitionId) {
        if (user == null || appDefinitionId == null) {
            return false;
        }
        List<String> deploymentIds = entityManager
                .createQuery("select d.deploymentId from RuntimeAppDeployment d where d.appDefinition.id = :appDefinitionId", String.class)
                .setParameter("appDefinitionId", appDefinitionId)
                .getResultList();
        String tenantId = TenantHelper.getTenantIdForUser(user);
        for (String deploymentId : deploymentIds) {
            if (deploymentId != null
                    && repositoryService.createDeploymentQuery().deploymentId(deploymentId).deploymentTenantId(tenantId).count() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the endpoint is not deleted and belongs to the user's tenant.
     */
    public boolean canUseAlfrescoEndpoint(User user, AlfrescoEndpoint endpoint) {
        return user != null && endpoint != null && endpoint.getDeleted() == null
                && Objects.equals(user.getTenantId(), endpoint.getTenantId());
    }

    protected boolean hasReadPermissionOnTask(User user, HistoricTaskInstance task, UserGroups userGroups) {
        String userId = String.valueOf(user.getId());
        if (userId.equals(task.getAssignee()) || userId.equals(task.getOwner())) {
            return true;
        }
        if (isInvolved(userId, historyService.getHistoricIdentityLinksForTask(task.getId()), userGroups)) {
            return true;
        }
        if (task.getProcessInstanceId() != null && hasReadPermissionOnProcessInstance(user, task.getProcessInstanceId(), userGroups)) {
            return true;
        }
        if (task.getParentTaskId() != null) {
            HistoricTaskInstance parentTask = historyService.createHistoricTaskInstanceQuery().taskId(task.getParentTaskId()).singleResult();
            return parentTask != null && hasReadPermissionOnTask(user, parentTask, userGroups);
        }
        return false;
    }

    protected boolean hasReadPermissionOnProcessInstance(User user, String processInstanceId, UserGroups userGroups) {
        HistoricProcessInstance processInstance = historyService.createHistoricProcessInstanceQuery()
                .processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }
        String userId = String.valueOf(user.getId());
        if (userId.equals(processInstance.getStartUserId())) {
            return true;
        }
        if (isInvolved(userId, historyService.getHistoricIdentityLinksForProcessInstance(processInstanceId), userGroups)) {
            return true;
        }
        List<HistoricTaskInstance> tasks = historyService.createHistoricTaskInstanceQuery().processInstanceId(processInstanceId).list();
        for (HistoricTaskInstance task : tasks) {
            if (userId.equals(task.getAssignee()) || userId.equals(task.getOwner())
                    || isInvolved(userId, historyService.getHistoricIdentityLinksForTask(task.getId()), userGroups)) {
                return true;
            }
        }
        return false;
    }

    protected boolean isInvolved(String userId, List<HistoricIdentityLink> identityLinks, UserGroups userGroups) {
        for (HistoricIdentityLink identityLink : identityLinks) {
            if (userId.equals(identityLink.getUserId()) || userGroups.isMemberOfGroupOrChildGroup(identityLink.getGroupId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The groups of a user, read once when first needed.
     */
    protected class UserGroups {

        protected User user;
        protected Set<Long> groupIds;

        protected UserGroups(User user) {
            this.user = user;
        }

        /**
         * Whether the user is a member of the group with the given id (as in identity links) or of a group below it.
         */
        protected boolean isMemberOfGroupOrChildGroup(String groupId) {
            if (groupId == null) {
                return false;
            }
            Group group = groupHierarchyCache.getGroup(groupId);
            if (group == null) {
                return false;
            }
            if (groupIds == null) {
                groupIds = new HashSet<>(groupService.getGroupIdsForUser(user.getId()));
            }
            if (groupIds.isEmpty()) {
                return false;
            }
            List<Group> groupsToCheck = new ArrayList<>();
            Set<Long> checkedGroupIds = new HashSet<>();
            groupsToCheck.add(group);
            while (!groupsToCheck.isEmpty()) {
                Group groupToCheck = groupsToCheck.remove(groupsToCheck.size() - 1);
                if (checkedGroupIds.add(groupToCheck.getId())) {
                    if (groupIds.contains(groupToCheck.getId())) {
                        return true;
                    }
                    groupsToCheck.addAll(groupToCheck.getChildGroups());
                }
            }
            return false;
        }
    }
}
