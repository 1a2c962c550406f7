/*
 * Exposes task operations for the signed-in user on top of the workflow engine: reading a task
 * with its assignee, involved users and groups, audit logs, completion, assignment, claiming,
 * delegation, involvement, field updates, checklist deletion, identity links, and task or process
 * variables. Most public methods follow the same order: load the live task through fetchTask, run
 * a PermissionService check for the current user from SecurityUtils, then change the task through
 * TaskService, RuntimeService or HistoryService. Adding or removing people and groups works
 * through PARTICIPANT identity links, and removals scan the other tasks of the same process before
 * dropping the process-level participant. Variables are LOCAL when stored on the task and GLOBAL
 * when stored on its execution, and a local variable hides a global one of the same name on reads.
 * Bad input and engine failures are turned into the project's BadRequest, NotFound, Conflicting,
 * NotPermitted and InternalServerError exceptions.
 */
package com.welvaren.service.runtime;

import com.welvaren.domain.idm.Group;
import com.welvaren.domain.idm.User;
import com.welvaren.model.idm.LightGroupRepresentation;
import com.welvaren.model.idm.LightUserRepresentation;
import com.welvaren.model.runtime.IdentityLinkRepresentation;
import com.welvaren.model.runtime.RestVariable;
import com.welvaren.model.runtime.RestVariable.RestVariableScope;
import com.welvaren.model.runtime.TaskRepresentation;
import com.welvaren.model.runtime.TaskUpdateRepresentation;
import com.welvaren.runtime.activiti.bean.UserTaskEmailHandler;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.SystemPropertiesService;
import com.welvaren.service.api.GroupHierarchyCache;
import com.welvaren.service.api.GroupService;
import com.welvaren.service.api.UserCache;
import com.welvaren.service.api.UserCache.CachedUser;
import com.welvaren.service.api.UserService;
import com.welvaren.service.common.AuditLogPdfService;
import com.welvaren.service.common.EmailService;
import com.welvaren.service.common.TaskAuditInfo;
import com.welvaren.service.exception.BadRequestException;
import com.welvaren.service.exception.BaseModelerRestException;
import com.welvaren.service.exception.ConflictingRequestException;
import com.welvaren.service.exception.InternalServerErrorException;
import com.welvaren.service.exception.NotFoundException;
import com.welvaren.service.exception.NotPermittedException;
import com.welvaren.service.runtime.dto.UserIdentifierRepresentation;
import com.welvaren.util.TaskUtil;
import com.welvaren.util.TenantHelper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.activiti.engine.ActivitiException;
import org.activiti.engine.HistoryService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricIdentityLink;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.IdentityLinkType;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskInfo;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlfrescoTaskService {

    private static final Logger logger = LoggerFactory.getLogger(AlfrescoTaskService.class);

    /**
     * Upper bound checked by validateName, so a 255-character name passes and a 256-character name
     * is rejected.
     */
    private static final int NAME_MAX_LENGTH = 255;

    /**
     * Engine task API, used for live task queries, identity links, local (task-scoped) variables,
     * and the claim, complete, delegate and resolve calls.
     */
    @Autowired
    protected TaskService taskService;

    /**
     * Execution-level API, used for GLOBAL variables and for removing a user or group from the
     * process's participant list.
     */
    @Autowired
    protected RuntimeService runtimeService;

    @Autowired
    private UserService userService;

    @Autowired
    private EmailService emailService;

    /**
     * History API, used to read tasks and identity links that remain after a task is completed, so
     * reads also work on finished tasks.
     */
    @Autowired
    protected HistoryService historyService;

    /**
     * Resolves user id strings to cached users; a null result is treated everywhere in this class
     * as an invalid or unknown id.
     */
    @Autowired
    protected UserCache userCache;

    /**
     * Resolves group ids; a null result makes the involve and remove group calls fail with
     * BadRequestException.
     */
    @Autowired
    protected GroupHierarchyCache groupCache;

    /**
     * Makes the per-task access decisions; its validate method returns the historic task it
     * checked, and getTask and the audit methods rely on that return value.
     */
    @Autowired
    protected PermissionService permissionService;

    @Autowired
    protected RepositoryService repositoryService;

    @Autowired
    protected AuditLogPdfService auditLogPdfService;

    @Autowired
    protected SystemPropertiesService systemPropertiesService;

    @Autowired
    protected GroupService groupService;

    /**
     * Converts between RestVariable payloads and raw engine values in both directions.
     */
    @Autowired
    protected RestVariableFactory restVariableFactory;

    /**
     * Sends the notification email when someone is assigned to or involved in a task.
     */
    @Autowired
    protected UserTaskEmailHandler userTaskEmailHandler;

    /**
     * Apache Commons EmailValidator with allowLocal set to true, so addresses on local, non-public
     * domains also pass.
     */
    protected EmailValidator emailValidator = EmailValidator.getInstance(true);

    /**
     * Builds the full task view from the historic instance that the permission check returns, so
     * completed tasks can be shown as well as open ones.
     */
    public TaskRepresentation getTask(String taskId, HttpServletResponse response) {
        User currentUser = SecurityUtils.getCurrentUserObject();
        HistoricTaskInstance task = permissionService.validateReadPermissionOnTask(currentUser, taskId);
        ProcessDefinition processDefinition = null;

        // Standalone tasks have no process definition id, so the lookup is skipped and the
        // representation is built with a null definition.
        if (StringUtils.isNotEmpty(task.getProcessDefinitionId())) {
            try {
                processDefinition = repositoryService.getProcessDefinition(task.getProcessDefinitionId());
            } catch (ActivitiException e) {
                logger.error("Error getting process definition " + task.getProcessDefinitionId(), e);
            }
        }
        TaskRepresentation rep = new TaskRepresentation(task, processDefinition);

        // Permission flags, assignee, involved people and involved groups are filled in after
        // construction, because the constructor only copies task and definition fields.
        TaskUtil.fillPermissionInformation(rep, task, currentUser, historyService, repositoryService, groupService);
        populateAssignee(task, rep);
        rep.setInvolvedPeople(getInvolvedUsers(taskId));
        rep.setInvolvedGroups(getInvolvedGroups(taskId));

        // Get parent task name (if any)
        if (task.getParentTaskId() != null) {
            // The parent is looked up in history rather than in the live tasks, so a parent that
            // has already been completed still supplies its name.
            HistoricTaskInstance parentTask = historyService.createHistoricTaskInstanceQuery().taskId(task.getParentTaskId()).singleResult();
            rep.setParentTaskName(parentTask.getName());
        }
        return rep;
    }

    /**
     * Streams the task audit PDF straight into the response, setting a download header first and
     * then letting the PDF service write to the servlet output stream.
     */
    public void getTaskAuditLog(String taskId, HttpServletRequest request, HttpServletResponse response) {
        User currentUser = SecurityUtils.getCurrentUserObject();
        HistoricTaskInstance task = permissionService.validateReadPermissionOnTask(currentUser, taskId);
        String name = task.getName();
        // The file name is the task name followed by the id, or a fixed label with the id when the
        // task has no name; for example a task named "Review" with id 42 gives "Review 42".
        if (name != null) {
            name = name + " " + taskId;
        } else {
            name = "Task audit log " + taskId;
        }

        // Passes a BCP 47 language tag to the PDF template and falls back to "en" when the request
        // carries no locale.
        String locale = request.getLocale() != null ? request.getLocale().toLanguageTag() : "en";

        try {
            // URLEncoder turns spaces into '+', which the header form below would not decode as a
            // space, so they become %20; "Review 42" becomes "Review%2042.pdf". A literal '+' in
            // the name is already encoded as %2B and is not touched.
            String fileName = URLEncoder.encode(name, "UTF-8").replaceAll("\\+", "%20") + ".pdf";

            // The filename* form with the UTF-8'' prefix tells the client that the name is
            // percent-encoded UTF-8, which keeps non-ASCII task names intact.
            response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + fileName);
            auditLogPdfService.generateTaskAuditPdfBasedOnTemplate(task, currentUser, response.getOutputStream(), locale);

        } catch (BaseModelerRestException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Could not generate audit log pdf", e);
            throw new InternalServerErrorException("Could not generate audit log pdf");
        }
    }

    /**
     * Same permission check and error mapping as the PDF variant, but returns the audit data as an
     * object instead of writing a file.
     */
    public TaskAuditInfo getTaskAuditLog(String taskId) {
        User currentUser = SecurityUtils.getCurrentUserObject();
        HistoricTaskInstance task = permissionService.validateReadPermissionOnTask(currentUser, taskId);

        try {
            return auditLogPdfService.generateTaskAuditInfo(task, currentUser);
        } catch (BaseModelerRestException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Could not generate audit log ", e);
            throw new InternalServerErrorException("Could not generate audit log");
        }
    }

    /**
     * Only tasks without a form key can be completed here; tasks with a form must be completed
     * through their form.
     */
    public void completeTask(String taskId) {
        Task task = fetchTask(taskId);
        permissionService.checkIfUserCanCompleteTask(SecurityUtils.getCurrentUserObject(), task);
        if (task.getFormKey() != null) {
            throw new BadRequestException("Task must be completed using it's form");
        }

        try {
            taskService.complete(task.getId());
        } catch (ActivitiException e) {
            logger.error("Error completing task " + taskId, e);
            throw new BadRequestException("Task " + taskId + " can't be completed", e);
        }
    }

    /**
     * Assigns the task to a known user id or to an email address, sends a notification, and
     * returns the task view after the change.
     */
    public TaskRepresentation assignTask(String taskId, UserIdentifierRepresentation userIdentifier) {
        User currentUser = SecurityUtils.getCurrentUserObject();
        // The current user's full name is passed to the notification as the person who made the
        // assignment.
        String taskCreator = currentUser.getFullName();
        Task task = fetchTask(taskId);

        permissionService.validateReadPermissionOnTask(currentUser, task.getId());

        if (userIdentifier.getUserId() != null) {
            // Can only assign to people that are member of same tenant as current user
            String userId = userIdentifier.getUserId();
            CachedUser cachedUser = userCache.getUser(userId);
            // Tenants must match, with null counting as its own tenant; for example current tenant
            // 5 with assignee tenant 5 passes, assignee tenant 7 fails, an assignee with no tenant
            // fails, and both without a tenant passes.
            if (cachedUser == null ||
                    (cachedUser.getUser().getTenantId() != null && !cachedUser.getUser().getTenantId().equals(currentUser.getTenantId())) ||
                    (cachedUser.getUser().getTenantId() == null && currentUser.getTenantId() != null)) {
                throw new BadRequestException("Invalid assignee id");
            }
            assignTask(currentUser, task, userId);
            // No email is sent when users assign a task to themselves; the numeric id is compared
            // in its string form.
            if (!String.valueOf(currentUser.getId()).equals(userId)) {
                userTaskEmailHandler.sendNotificationToUser(cachedUser.getUser(),
                                                            task,
                                                            taskCreator);
            }

        } else if (userIdentifier.getEmail() != null) {
            // For the email path the user is looked up or created by address and is always
            // notified, because a new account cannot be the current user.
            User user = userService.findOrCreateUserByEmail(userIdentifier.getEmail());
            assignTask(currentUser, task, user.getId().toString());
            userTaskEmailHandler.sendNotificationToUser(user,
                                                        task,
                                                        taskCreator);
        } else {
            throw new BadRequestException("Assignee or email is required");
        }

        // Re-fetch task, now it's assigned
        task = taskService.createTaskQuery().taskId(taskId).singleResult();
        TaskRepresentation rep = new TaskRepresentation(task);
        TaskUtil.fillPermissionInformation(rep, task, currentUser, historyService, repositoryService, groupService);
        populateAssignee(task, rep);
        rep.setInvolvedPeople(getInvolvedUsers(taskId));
        rep.setInvolvedGroups(getInvolvedGroups(taskId));

        // Get parent task name (if any)
        if (task.getParentTaskId() != null) {
            // Unlike getTask, the parent name here comes from the live task query.
            Task parentTask = taskService.createTaskQuery().taskId(task.getParentTaskId()).singleResult();
            rep.setParentTaskName(parentTask.getName());
        }

        return rep;
    }

    /**
     * Adds a PARTICIPANT link for an existing user id, or for a user found or created by email
     * when system settings allow it, and notifies that user.
     */
    public void involveUser(String taskId, UserIdentifierRepresentation userIdentity) {
        Task task = fetchTask(taskId);
        User currentUser = SecurityUtils.getCurrentUserObject();
        String taskCreator = currentUser.getFullName();
        permissionService.validateReadPermissionOnTask(currentUser, task.getId());

        if (userIdentity.getUserId() != null) {
            String userId = userIdentity.getUserId();
            CachedUser user = userCache.getUser(userId);
            // Unknown ids are rejected before any link is written.
            if (user == null) {
                throw new BadRequestException("Invalid user id");
            }
            taskService.addUserIdentityLink(taskId, userId, IdentityLinkType.PARTICIPANT);
            // Ids are compared as numbers, so involving yourself adds the link without sending an
            // email.
            if (!currentUser.getId().equals(Long.parseLong(userId))) {
                userTaskEmailHandler.sendNotificationToUser(user.getUser(),
                                                            task,
                                                            taskCreator);
            }

        } else if (userIdentity.getEmail() != null) {
            String email = userIdentity.getEmail();
            if (!emailValidator.isValid(email)) {
                throw new BadRequestException("Invalid email");
            }
            User user = null;
            // When involve-by-email is turned off, user stays null and the request ends in
            // NotFoundException below, even if the address is valid.
            if (systemPropertiesService.allowInvolveByEmail()) {
                user = userService.findOrCreateUserByEmail(email);
            }
            if (user == null) {
                throw new NotFoundException("There is not possible to involve the user with this email address.");
            }
            // A user without a tenant is accepted; a user from a different tenant is rejected.
            if (user.getTenantId() != null && !user.getTenantId().equals(currentUser.getTenantId())) {
                throw new NotPermittedException();
            }
            taskService.addUserIdentityLink(taskId, String.valueOf(user.getId()), IdentityLinkType.PARTICIPANT);
            userTaskEmailHandler.sendNotificationToUser(user,
                                                        task,
                                                        taskCreator);

        } else {
            throw new BadRequestException("User id or email is required");
        }

    }

    /**
     * Removes a user's PARTICIPANT link, keyed either by user id or by the raw email string, then
     * also drops them from the process participants unless another task in the process still links
     * them.
     */
    public void removeInvolvedUser(String taskId, UserIdentifierRepresentation userIdentity) {
        Task task = fetchTask(taskId);
        permissionService.validateReadPermissionOnTask(SecurityUtils.getCurrentUserObject(), task.getId());

        String assigneeString = null;
        if (userIdentity.getUserId() != null) {
            String userId = userIdentity.getUserId();
            if (userCache.getUser(userId) == null) {
                throw new BadRequestException("Invalid user id");
            }
            assigneeString = userId;

        } else if (userIdentity.getEmail() != null) {
            String email = userIdentity.getEmail();
            if (!emailValidator.isValid(email)) {
                throw new BadRequestException("Invalid email");
            }

            assigneeString = email;

        } else {
            throw new BadRequestException("User id or email is required");
        }

        // Last check that the key is not empty before it is used to delete links and participants.
        if (assigneeString == null || assigneeString.length() == 0) {
            throw new BadRequestException("User id or email value is required");
        }

        // The task link is deleted first; the scan below then decides whether the process-level
        // participant should also go.
        taskService.deleteUserIdentityLink(taskId, assigneeString, IdentityLinkType.PARTICIPANT);

        //check whether deleted user is still present in historic user links
        // if not, then delete it also from the process participants
        if (task.getProcessInstanceId() != null) {
            List<HistoricTaskInstance> historicTaskInstances = historyService.createHistoricTaskInstanceQuery().processInstanceId(task.getProcessInstanceId()).list();
            if (CollectionUtils.isNotEmpty(historicTaskInstances)) {
                boolean participateLinkPresent = false;
                for (HistoricTaskInstance historicTaskInstance : historicTaskInstances) {
                    // The task being edited is skipped, so only links on the other tasks of the
                    // process count; for example, removing a user from task A while task B still
                    // links them keeps them as a process participant.
                    if (!taskId.equals(historicTaskInstance.getId())) {
                        List<HistoricIdentityLink> identityLinks = historyService.getHistoricIdentityLinksForTask(historicTaskInstance.getId());
                        if (CollectionUtils.isNotEmpty(identityLinks)) {
                            for (HistoricIdentityLink identityLink : identityLinks) {
                                // Any link type matches here, so a candidate or assignee link on
                                // another task also keeps the user on the process.
                                if (assigneeString.equals(identityLink.getUserId())) {
                                    participateLinkPresent = true;
                                    break;
                                }
                            }
                            // Stops the outer loop as soon as one other task still links the user.
                            if (participateLinkPresent) {
                                break;
                            }
                        }
                    }
                }
                // Reached only when the process had tasks in history and none of the other tasks
                // link this user.
                if (!participateLinkPresent) {
                    runtimeService.deleteParticipantUser(task.getProcessInstanceId(), assigneeString);
                }
            }
        }

    }

    /**
     * Adds a PARTICIPANT group link after checking that the group exists; nothing is changed at
     * process level here.
     */
    public void involveGroup(String taskId, String groupId) {
        Task task = fetchTask(taskId);
        User currentUser = SecurityUtils.getCurrentUserObject();
        permissionService.validateReadPermissionOnTask(currentUser, task.getId());

        Group group = groupCache.getGroup(groupId);
        if (group == null) {
            throw new BadRequestException("Invalid group id");
        }

        taskService.addGroupIdentityLink(taskId, groupId, IdentityLinkType.PARTICIPANT);

        logger.info("Involve group. Task: " + task.getId() + "(" + task.getProcessInstanceId() +
                                ")" + ", group: " + group.getId());
    }

    /**
     * Mirrors removeInvolvedUser for groups: drops the task's group link, then removes the group
     * from the process participants unless another task in the same process still links it.
     */
    public void removeInvolvedGroup(String taskId, String groupId) {
        Task task = fetchTask(taskId);
        User currentUser = SecurityUtils.getCurrentUserObject();
        permissionService.validateReadPermissionOnTask(currentUser, task.getId());

        Group group = groupCache.getGroup(groupId);
        if (group == null) {
            throw new BadRequestException("Invalid group id");
        }

        taskService.deleteGroupIdentityLink(taskId, groupId, IdentityLinkType.PARTICIPANT);

        //check whether deleted group is still present in historic group links
        // if not, then delete it from the process instance
        if (task.getProcessInstanceId() != null) {
            List<HistoricTaskInstance> historicTaskInstances = historyService.createHistoricTaskInstanceQuery().processInstanceId(task.getProcessInstanceId()).list();
            if (CollectionUtils.isNotEmpty(historicTaskInstances)) {
                boolean participateLinkPresent = false;
                for (HistoricTaskInstance historicTaskInstance : historicTaskInstances) {
                    if (!taskId.equals(historicTaskInstance.getId())) {
                        List<HistoricIdentityLink> identityLinks = historyService.getHistoricIdentityLinksForTask(historicTaskInstance.getId());
                        if (CollectionUtils.isNotEmpty(identityLinks)) {
                            for (HistoricIdentityLink identityLink : identityLinks) {
                                // Only the group id is compared, so a link of any type on another
                                // task keeps the group on the process.
                                if (groupId.equals(identityLink.getGroupId())) {
                                    participateLinkPresent = true;
                                    break;
                                }
                            }
                            if (participateLinkPresent) {
                                break;
                            }
                        }
                    }
                }
                if (!participateLinkPresent) {
                    runtimeService.deleteParticipantGroup(task.getProcessInstanceId(), groupId);
                }
            }
        }

        logger.info("Remove involved group. Task: " + task.getId() + "(" + task.getProcessInstanceId() +
                                ")" + ", group: " + group.getId());
    }

    /**
     * Claiming uses canClaimTask, which returns a flag, instead of the read check the other
     * methods use.
     */
    public void claimTask(String taskId) {
        User currentUser = SecurityUtils.getCurrentUserObject();

        Task task = fetchTask(taskId);
        boolean canClaimTask = permissionService.canClaimTask(currentUser, task);

        if (!canClaimTask) {
            throw new NotPermittedException("You are not allowed to claim this task with id: " + task.getId());
        }

        try {
            taskService.claim(task.getId(), String.valueOf(currentUser.getId()));
        } catch (ActivitiException e) {
            throw new BadRequestException("Task " + taskId + " can't be claimed", e);
        }
    }

    /**
     * Clears the assignee after only a read check on the task.
     */
    public void unclaimTask(String taskId) {
        User currentUser = SecurityUtils.getCurrentUserObject();

        Task task = fetchTask(taskId);
        permissionService.validateReadPermissionOnTask(currentUser, task.getId());
        try {
            taskService.unclaim(task.getId());
        } catch (ActivitiException e) {
            throw new BadRequestException("Task " + taskId + " can't be unclaimed", e);
        }
    }

    /**
     * Applies only the fields the update marks as set, so an explicitly sent null clears a field
     * while omitted fields keep their values; the task is saved once at the end.
     */
    public TaskRepresentation updateTask(String taskId, TaskUpdateRepresentation updated) {
        Task task = fetchTask(taskId);
        permissionService.validateReadPermissionOnTask(SecurityUtils.getCurrentUserObject(), task.getId());

        if (updated.isNameSet()) {
            // The new name is validated before any field is changed, so a bad name leaves the task
            // untouched.
            validateName(updated.getName());
            task.setName(updated.getName());
        }
        if (updated.isDescriptionSet()) {
            task.setDescription(updated.getDescription());
        }
        if (updated.isDueDateSet()) {
            task.setDueDate(updated.getDueDate());
        }
        if (updated.isCategorySet()) {
            task.setCategory(updated.getCategory());
        }
        if (updated.isFormKeySet()) {
            task.setFormKey(updated.getFormKey());
        }
        if (updated.isPrioritySet()) {
            task.setPriority(updated.getPriority());
        }
        if (updated.isParentTaskIdSet()) {

            // Verification required to check to see whether current user can read (potentional)
            // new parent task
            if (updated.getParentTaskId() != null) {
                fetchTask(updated.getParentTaskId());
                permissionService.validateReadPermissionOnTask(SecurityUtils.getCurrentUserObject(), updated.getParentTaskId());
            }

            task.setParentTaskId(updated.getParentTaskId());
        }

        taskService.saveTask(task);
        return new TaskRepresentation(task);
    }

    /**
     * Deletes only subtasks, which are the checklist items; the permission check is made on the
     * parent task, not on the subtask itself.
     */
    public void deleteTask(String taskId) {
        Task task = fetchTask(taskId);
        if (task.getParentTaskId() == null) {
            throw new BadRequestException("Only checklist tasks can be deleted");
        }
        permissionService.validateReadPermissionOnTask(SecurityUtils.getCurrentUserObject(), task.getParentTaskId());
        // Passing true cascades the delete, so the task's history records are removed along with
        // it.
        taskService.deleteTask(taskId, true);
    }

    /**
     * Creates a standalone task owned by the caller's tenant, always assigned either to a valid
     * same-tenant assignee or to the caller.
     */
    public TaskRepresentation createNewTask(TaskRepresentation taskRepresentation) {
        validateName(taskRepresentation.getName());
        // Ids are generated by the engine, so a client-supplied id is rejected.
        if (StringUtils.isNotEmpty(taskRepresentation.getId())) {
            throw new BadRequestException("Task id should be empty");
        }

        // The cast below relies on newTask returning the engine's TaskEntity, which exposes
        // setTenantId.
        Task task = taskService.newTask();

        // Tenant id of creator is used
        User currentUser = SecurityUtils.getCurrentUserObject();
        ((TaskEntity) task).setTenantId(TenantHelper.getTenantIdForUser(currentUser));

        User assigneeUser = null;
        if (taskRepresentation.getAssignee() != null && taskRepresentation.getAssignee().getId() != null) {
            // A failed assignee lookup is only logged; assigneeUser stays null, so the caller
            // becomes the assignee.
            try {
                assigneeUser = userService.getUser(taskRepresentation.getAssignee().getId());
            } catch (Exception e) {
                logger.error("Error finding potential assignee " + taskRepresentation.getAssignee().getId(), e);
            }
        }

        // Copies the client fields onto the task before the assignee is set, so the assignee
        // chosen below overrides whatever fillTask wrote.
        taskRepresentation.fillTask(task);

        // Assignee is only set if the task is created for the same tenant.
        // Done after task settings are set to override potential changes from taskRepresentation object
        if (currentUser.getTenantId() != null) {
            // With current tenant 5, an assignee in tenant 5 is kept, while an assignee in tenant
            // 7 or without a tenant is replaced by the caller; when the caller has no tenant, the
            // caller is always the assignee.
            if (assigneeUser != null && assigneeUser.getTenantId() != null &&
                    assigneeUser.getTenantId().equals(currentUser.getTenantId())) {

                task.setAssignee(String.valueOf(assigneeUser.getId()));

            } else {
                // No valid assignee set, default to the current user
                task.setAssignee(String.valueOf(currentUser.getId()));
            }
        } else {
            task.setAssignee(String.valueOf(currentUser.getId()));
        }

        taskService.saveTask(task);
        // Queried again after saving so the result shows the stored task with its generated id.
        return new TaskRepresentation(taskService.createTaskQuery().
                                              taskId(task.getId()).
                                              singleResult());
    }

    /**
     * Reads links from history and never calls fetchTask, so links of completed tasks are returned
     * as well.
     */
    public List<IdentityLinkRepresentation> getIdentityLinks(String taskId) {
        permissionService.validateReadPermissionOnTask(SecurityUtils.getCurrentUserObject(), taskId);

        List<IdentityLinkRepresentation> identityLinksRepresentations = new ArrayList<IdentityLinkRepresentation>();
        List<HistoricIdentityLink> identityLinks = historyService.getHistoricIdentityLinksForTask(taskId);
        for (HistoricIdentityLink identityLink : identityLinks) {
            identityLinksRepresentations.add(new IdentityLinkRepresentation(identityLink));
        }
        return identityLinksRepresentations;
    }

    /**
     * Exactly one of user or group must be given, together with a type; the request object is
     * returned unchanged as the result.
     */
    public IdentityLinkRepresentation createIdentityLink(String taskId, IdentityLinkRepresentation identityLinkRepresentation) {
        fetchTask(taskId);
        permissionService.validateReadPermissionOnTask(SecurityUtils.getCurrentUserObject(), taskId);

        if (identityLinkRepresentation.getGroup() == null && identityLinkRepresentation.getUser() == null) {
            throw new BadRequestException("A group or a user is required to create an identity link.");
        }

        if (identityLinkRepresentation.getGroup() != null && identityLinkRepresentation.getUser() != null) {
            throw new BadRequestException("Only one of user or group can be used to create an identity link.");
        }

        if (identityLinkRepresentation.getType() == null) {
            throw new BadRequestException("The identity link type is required.");
        }

        if (identityLinkRepresentation.getGroup() != null) {
            taskService.addGroupIdentityLink(taskId, identityLinkRepresentation.getGroup(), identityLinkRepresentation.getType());

        } else {
            taskService.addUserIdentityLink(taskId, identityLinkRepresentation.getUser(), identityLinkRepresentation.getType());
        }

        return identityLinkRepresentation;
    }

    /**
     * Returns the historic link that matches family, identity and type, or NotFoundException when
     * none matches.
     */
    public IdentityLinkRepresentation getIdentityLinkType(String taskId,
                                                          String family,
                                                          String identityId,
                                                          String type) {

        permissionService.validateReadPermissionOnTask(SecurityUtils.getCurrentUserObject(), taskId);

        // Arguments are validated before the lookup, because getIdentityLink calls family.equals
        // and needs a non-null family.
        validateIdentityLinkArguments(family, identityId, type);
        return new IdentityLinkRepresentation(getIdentityLink(family, identityId, type, taskId));
    }

    public void deleteIdentityLink(String taskId,
                                   String family,
                                   String identityId,
                                   String type) {

        fetchTask(taskId);
        permissionService.validateReadPermissionOnTask(SecurityUtils.getCurrentUserObject(), taskId);

        validateIdentityLinkArguments(family, identityId, type);
        // Called only for its NotFoundException, so deleting a link that does not exist fails
        // instead of silently doing nothing.
        getIdentityLink(family, identityId, type, taskId);

        if ("users".equals(family)) {
            taskService.deleteUserIdentityLink(taskId, identityId, type);
        } else {
            taskService.deleteGroupIdentityLink(taskId, identityId, type);
        }
    }

    /**
     * Unlike getIdentityLinks, this reads the live links and filters by family only; links of
     * every type are included.
     */
    public List<IdentityLinkRepresentation> getIdentityLinksForFamily(String taskId, String family) {
        fetchTask(taskId);
        permissionService.validateReadPermissionOnTask(SecurityUtils.getCurrentUserObject(), taskId);

        if (family == null || (!"groups".equals(family) && !"users".equals(family))) {
            throw new BadRequestException("Identity link family should be 'users' or 'groups'.");
        }

        boolean isUser = family.equals("users");
        List<IdentityLinkRepresentation> results = new ArrayList<IdentityLinkRepresentation>();
        List<IdentityLink> allLinks = taskService.getIdentityLinksForTask(taskId);
        for (IdentityLink link : allLinks) {

            boolean match = false;
            if (isUser) {
                match = link.getUserId() != null;
            } else {
                match = link.getGroupId() != null;
            }

            if (match) {
                results.add(new IdentityLinkRepresentation(link));
            }
        }

        return results;
    }

    /**
     * Hands a delegated task back to its owner through the engine's resolve step.
     */
    public void resolveTask(String taskId) {
        fetchTask(taskId);
        permissionService.validateReadPermissionOnTask(SecurityUtils.getCurrentUserObject(), taskId);
        taskService.resolveTask(taskId);
    }

    /**
     * Delegation needs a user id and applies the same tenant rule as assignTask; for example both
     * tenants null passes, and tenant 5 against null fails.
     */
    public void delegateTask(String taskId, UserIdentifierRepresentation userIdentifier) {
        fetchTask(taskId);
        User currentUser = SecurityUtils.getCurrentUserObject();
        permissionService.validateReadPermissionOnTask(currentUser, taskId);

        if (userIdentifier.getUserId() == null) {
            throw new BadRequestException("An assignee's userId is required when delegating a task.");
        }

        // Can only delegate to people that are member of same tenant as current user
        String userId = userIdentifier.getUserId();
        CachedUser cachedUser = userCache.getUser(userId);
        if (cachedUser == null || cachedUser.getUser() == null ||
                (cachedUser.getUser().getTenantId() != null && !cachedUser.getUser().getTenantId().equals(currentUser.getTenantId())) ||
                (cachedUser.getUser().getTenantId() == null && currentUser.getTenantId() != null)) {
            throw new BadRequestException("Invalid assignee id");
        }

        taskService.delegateTask(taskId, userId);
    }

    /**
     * A null scope returns both kinds; local variables are collected first and their names
     * recorded, so a global variable with the same name is left out.
     */
    public List<RestVariable> getVariables(String taskId, String scope) {
        Task task = fetchTask(taskId);
        permissionService.validateReadPermissionOnTask(SecurityUtils.getCurrentUserObject(), taskId);

        List<RestVariable> restVariables = new ArrayList<RestVariable>();

        // If the scope string is not recognised and maps to null, both scopes are included, unlike
        // getVariable, which rejects such a string.
        RestVariableScope variableScope = RestVariable.getScopeFromString(scope);

        Set<String> variableNames = new HashSet<String>();

        // Check if local variables need to be included in the result
        if (variableScope == null || variableScope == RestVariableScope.LOCAL) {

            // Collect variables
            Map<String, Object> variablesMap = taskService.getVariablesLocal(taskId);
            for (String variableName : variablesMap.keySet()) {
                variableNames.add(variableName);
                restVariables.add(restVariableFactory.createRestVariable(variableName,
                                                                         variablesMap.get(variableName),
                                                                         RestVariable.RestVariableScope.LOCAL));
            }
        }

        // Check if global variables need to be included in the result
        if (task.getExecutionId() != null &&
                ((variableScope == null || variableScope == RestVariableScope.GLOBAL))) {

            // Get variables from the execution now. Add variables with the same name, but only if not already added as local variables
            Map<String, Object> variablesMap = runtimeService.getVariables(task.getExecutionId());
            for (String variableName : variablesMap.keySet()) {
                if (!variableNames.contains(variableName)) {
                    restVariables.add(restVariableFactory.createRestVariable(variableName,
                                                                             variablesMap.get(variableName),
                                                                             RestVariable.RestVariableScope.GLOBAL));
                }
            }
        }

        return restVariables;
    }

    /**
     * Looks up one variable by name; with no scope it checks the task first and then its
     * execution, and the scope where it was found is reported in the result.
     */
    public RestVariable getVariable(String taskId, String variableName, String scope) {
        fetchTask(taskId);
        permissionService.validateReadPermissionOnTask(SecurityUtils.getCurrentUserObject(), taskId);

        boolean variableFound = false;
        Object value = null;
        RestVariableScope variableScope = RestVariable.getScopeFromString(scope);
        // A scope string that maps to no scope is rejected here, while a missing scope means a
        // search of both.
        if (scope != null && variableScope == null) {
            throw new BadRequestException("Invalid variable scope: '" + scope + "'");
        }

        if (variableScope == null) {
            // Default is first local, then global if not found
            // Local variable
            if (taskService.hasVariableLocal(taskId, variableName)) {
                value = taskService.getVariableLocal(taskId, variableName);
                variableScope = RestVariableScope.LOCAL;
                variableFound = true;

                // Global variable
            } else {
                // Queried again to get the execution id, because the task loaded by fetchTask is
                // not kept.
                Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
                if (task.getExecutionId() != null && runtimeService.hasVariable(task.getExecutionId(), variableName)) {
                    value = runtimeService.getVariable(task.getExecutionId(), variableName);
                    variableScope = RestVariableScope.GLOBAL;
                    variableFound = true;
                }
            }

        } else {

            if (variableScope == RestVariableScope.GLOBAL) {
                Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
                if (task.getExecutionId() != null && runtimeService.hasVariable(task.getExecutionId(), variableName)) {
                    value = runtimeService.getVariable(task.getExecutionId(), variableName);
                    variableFound = true;
                }
            } else if (variableScope == RestVariableScope.LOCAL) {
                if (taskService.hasVariableLocal(taskId, variableName)) {
                    value = taskService.getVariableLocal(taskId, variableName);
                    variableFound = true;
                }
            }

        }

        if (!variableFound) {
            throw new NotFoundException("Task '" + taskId + "' doesn't have a variable with name: '" +
                                                variableName + "'.");
        }

        // variableScope is now the scope actually found when none was requested, or the requested
        // scope otherwise.
        return restVariableFactory.createRestVariable(variableName, value, variableScope);
    }

    /**
     * Creates variables in two passes: every entry is checked and converted first, and the engine
     * is written only if all entries pass.
     */
    public List<RestVariable> createVariables(String taskId, List<RestVariable> restVariables) {
        if (CollectionUtils.isEmpty(restVariables)) {
            throw new BadRequestException("Request contains no variables to create.");
        }

        Task task = fetchTask(taskId);
        permissionService.validateReadPermissionOnTask(SecurityUtils.getCurrentUserObject(), taskId);

        List<RestVariable> createdRestVariables = new ArrayList<RestVariable>();

        for (RestVariable restVariable : restVariables) {

            if (StringUtils.isBlank(restVariable.getName())) {
                throw new BadRequestException("Variable names are required.");
            }

            // A missing scope means LOCAL.
            if (restVariable.getVariableScope() == null ||
                    restVariable.getVariableScope() == RestVariable.RestVariableScope.LOCAL) {

                // A name that already exists on the task is a conflict; updateVariable must be
                // used to change it.
                if (hasVariableOnScope(task, restVariable.getName(), RestVariable.RestVariableScope.LOCAL)) {
                    throw new ConflictingRequestException("Variable '" + restVariable.getName() +
                                                                  "' is already present on task '" + task.getId() + "'.");
                } else {
                    // The converted value is wrapped in a new RestVariable so the second pass can
                    // tell the scope and value apart.
                    createdRestVariables.add(restVariableFactory.createRestVariable(restVariable.getName(),
                                                                                    restVariableFactory.getVariableValue(restVariable),
                                                                                    RestVariable.RestVariableScope.LOCAL));
                }

            } else {
                // Global variables need a process execution; a standalone task fails the whole
                // request before anything is written.
                if (task.getExecutionId() != null) {
                    if (hasVariableOnScope(task, restVariable.getName(), RestVariable.RestVariableScope.GLOBAL)) {
                        throw new ConflictingRequestException("Variable '" + restVariable.getName() +
                                                                      "' is already present on task '" + task.getId() + "'.");
                    } else {
                        createdRestVariables.add(restVariableFactory.createRestVariable(restVariable.getName(),
                                                                                        restVariableFactory.getVariableValue(restVariable),
                                                                                        RestVariable.RestVariableScope.GLOBAL));
                    }
                } else {
                    throw new BadRequestException("Cannot set global variable '" + restVariable.getName() +
                                                          "' on task '" + taskId + "', task is not part of process.");
                }
            }

        }

        // Actually create the variables, nothing is persisted until all variables are passed validation
        for (RestVariable restVariable : createdRestVariables) {
            if (restVariable.getVariableScope() == RestVariable.RestVariableScope.LOCAL) {

                taskService.setVariableLocal(taskId,
                                             restVariable.getName(),
                                             restVariableFactory.getVariableValue(restVariable));
            } else {
                runtimeService.setVariable(task.getExecutionId(),
                                           restVariable.getName(),
                                           restVariableFactory.getVariableValue(restVariable));
            }
        }

        return createdRestVariables;
    }

    /**
     * Sets an existing variable; the name in the body may be blank, but if present it must equal
     * the name from the URL.
     */
    public RestVariable updateVariable(String taskId, String variableName, RestVariable restVariable) {
        if (StringUtils.isNotBlank(restVariable.getName()) && !restVariable.getName().equals(variableName)) {
            throw new BadRequestException("Variable name in the body should be equal to the name used in the requested URL.");
        }

        Task task = fetchTask(taskId);
        permissionService.validateReadPermissionOnTask(SecurityUtils.getCurrentUserObject(), taskId);

        if (restVariable.getVariableScope() == null ||
                restVariable.getVariableScope() == RestVariable.RestVariableScope.LOCAL) {

            // The variable must already exist on the chosen scope; a missing one gives
            // NotFoundException instead of being created.
            ensureVariableExistsOnScope(task, variableName, RestVariable.RestVariableScope.LOCAL);
            taskService.setVariableLocal(taskId, variableName, restVariableFactory.getVariableValue(restVariable));
            // The result echoes the value as sent in the request, not the converted value that was
            // stored.
            return restVariableFactory.createRestVariable(variableName,
                                                          restVariable.getValue(),
                                                          RestVariable.RestVariableScope.LOCAL);

        } else {
            if (task.getExecutionId() != null) {
                ensureVariableExistsOnScope(task, variableName, RestVariable.RestVariableScope.GLOBAL);
                runtimeService.setVariable(task.getExecutionId(),
                                           variableName,
                                           restVariableFactory.getVariableValue(restVariable));
                return restVariableFactory.createRestVariable(variableName,
                                                              restVariable.getValue(),
                                                              RestVariable.RestVariableScope.GLOBAL);
            } else {
                throw new BadRequestException("Cannot set global variable '" + variableName +
                                                      "' on task '" + taskId + "', task is not part of process.");
            }
        }
    }

    /**
     * Deletes one variable, using LOCAL when no scope is given.
     */
    public void deleteVariable(String taskId, String variableName, String scopeString) {
        Task task = fetchTask(taskId);
        permissionService.validateReadPermissionOnTask(SecurityUtils.getCurrentUserObject(), taskId);

        // Determine scope
        RestVariable.RestVariableScope scope = RestVariable.RestVariableScope.LOCAL;
        if (scopeString != null) {
            // If getScopeFromString gives null, the existence check below finds nothing and the
            // call ends in NotFoundException.
            scope = RestVariable.getScopeFromString(scopeString);
        }

        // Check variable, throws exception if not found
        ensureVariableExistsOnScope(task, variableName, scope);
        if (scope == RestVariable.RestVariableScope.LOCAL) {
            taskService.removeVariableLocal(task.getId(), variableName);
        } else {
            runtimeService.removeVariable(task.getExecutionId(), variableName);
        }
    }

    /**
     * Removes every local variable of the task in one call, using the current set of local names;
     * global variables are not touched.
     */
    public void deleteAllLocalTaskVariables(String taskId) {
        Task task = fetchTask(taskId);
        permissionService.validateReadPermissionOnTask(SecurityUtils.getCurrentUserObject(), taskId);
        taskService.removeVariablesLocal(task.getId(), taskService.getVariablesLocal(taskId).keySet());
    }

    /**
     * Turns a missing variable into NotFoundException; used by update and delete before they write
     * anything.
     */
    protected void ensureVariableExistsOnScope(Task task, String variableName, RestVariable.RestVariableScope scope) {
        if (!hasVariableOnScope(task, variableName, scope)) {
            throw new NotFoundException("Variable '" + variableName + "' doesn't exisits.");
        }
    }

    /**
     * Returns false for a null scope and for GLOBAL on a task without an execution, without asking
     * the engine.
     */
    protected boolean hasVariableOnScope(Task task, String variableName, RestVariable.RestVariableScope scope) {
        boolean variableFound = false;
        if (scope == RestVariable.RestVariableScope.GLOBAL) {
            if (task.getExecutionId() != null && runtimeService.hasVariable(task.getExecutionId(), variableName)) {
                variableFound = true;
            }
        } else if (scope == RestVariable.RestVariableScope.LOCAL) {
            if (taskService.hasVariableLocal(task.getId(), variableName)) {
                variableFound = true;
            }
        }
        return variableFound;
    }

    /**
     * Family must be exactly "users" or "groups", and identity and type must be non-null.
     */
    protected void validateIdentityLinkArguments(String family, String identityId, String type) {
        if (family == null || (!"groups".equals(family) && !"users".equals(family))) {
            throw new BadRequestException("Identity link family should be 'users' or 'groups'.");
        }

        if (identityId == null) {
            throw new BadRequestException("IdentityId is required.");
        }

        if (type == null) {
            throw new BadRequestException("Type is required.");
        }
    }

    /**
     * Returns the first historic link whose user or group id and type both match; family must be
     * non-null, so callers validate the arguments first.
     */
    protected HistoricIdentityLink getIdentityLink(String family, String identityId, String type, String taskId) {
        boolean isUser = family.equals("users");

        List<HistoricIdentityLink> identityLinks = historyService.getHistoricIdentityLinksForTask(taskId);
        for (HistoricIdentityLink link : identityLinks) {

            boolean rightIdentity = false;
            if (isUser) {
                rightIdentity = identityId.equals(link.getUserId());
            } else {
                rightIdentity = identityId.equals(link.getGroupId());
            }

            if (rightIdentity && link.getType().equals(type)) {
                return link;
            }
        }

        throw new NotFoundException("Could not find the requested identity link.");
    }

    /**
     * An assignee missing from the user cache leaves the representation without an assignee
     * instead of failing.
     */
    protected void populateAssignee(TaskInfo task, TaskRepresentation rep) {
        if (task.getAssignee() != null) {
            CachedUser cachedUser = userCache.getUser(task.getAssignee());
            if (cachedUser != null && cachedUser.getUser() != null) {
                rep.setAssignee(new LightUserRepresentation(cachedUser.getUser()));
            }
        }
    }

    /**
     * Reads the "email" field of a JSON request; an explicit JSON null turns into the text "null",
     * which fails the validator and gives "Invalid email address".
     */
    protected String validateEmail(ObjectNode requestNode) {
        String email = requestNode.get("email") != null ? requestNode.get("email").asText() : null;
        if (email == null) {
            throw new BadRequestException("Email is mandatory");
        }
        if (emailValidator.isValid(email) == false) {
            throw new BadRequestException("Invalid email address");
        }

        return email;
    }

    /**
     * Sets the new assignee and keeps both the previous assignee and the current user involved as
     * participants.
     */
    protected void assignTask(User currentUser, Task task, String assigneeId) {
        try {
            // Read before setAssignee, because the engine call does not update this Task object;
            // for example, reassigning from user 7 to user 9 by user 3 adds participant links for
            // 7 and 3.
            String oldAssignee = task.getAssignee();
            taskService.setAssignee(task.getId(), assigneeId);
            if (StringUtils.isNotEmpty(oldAssignee)) {
                addIdentiyLinkForUser(task, oldAssignee, "participant");
            }

            //add participate link for the current user
            String currentUserIdString = String.valueOf(currentUser.getId());
            addIdentiyLinkForUser(task, currentUserIdString, "participant");

        } catch (ActivitiException e) {
            throw new BadRequestException("Task " + task.getId() + " can't be assigned", e);
        }
    }

    /**
     * Adds a link of the given type only if the user has no existing participant or candidate link
     * on the task, so repeated assignments do not stack duplicate links.
     */
    protected void addIdentiyLinkForUser(Task task, String userId, String linkType) {
        List<IdentityLink> identityLinks = taskService.getIdentityLinksForTask(task.getId());
        boolean isOldUserInvolved = false;
        for (IdentityLink identityLink : identityLinks) {
            if (userId.equals(identityLink.getUserId()) &&
                    (identityLink.getType().equals("participant") || identityLink.getType().equals("candidate"))) {
                isOldUserInvolved = true;
            }
        }
        if (!isOldUserInvolved) {
            taskService.addUserIdentityLink(task.getId(),
                                            userId,
                                            linkType);
        }
    }

    /**
     * Lists users linked to the task from history, leaving out assignee-type links, since the
     * assignee is shown separately by populateAssignee.
     */
    protected List<LightUserRepresentation> getInvolvedUsers(String taskId) {
        List<HistoricIdentityLink> idLinks = historyService.getHistoricIdentityLinksForTask(taskId);
        List<LightUserRepresentation> result = new ArrayList<LightUserRepresentation>(idLinks.size());
        for (HistoricIdentityLink link : idLinks) {
            if (link.getUserId() != null && !"assignee".equals(link.getType())) {
                CachedUser cachedUser = userCache.getUser(link.getUserId());
                // Users missing from the cache are dropped instead of failing the whole list.
                if (cachedUser != null && cachedUser.getUser() != null) {
                    result.add(new LightUserRepresentation(cachedUser.getUser()));
                }
            }
        }
        return result;
    }

    /**
     * Lists every group linked to the task in history; groups missing from the cache are left out.
     */
    protected List<LightGroupRepresentation> getInvolvedGroups(String taskId) {
        List<HistoricIdentityLink> idLinks = historyService.getHistoricIdentityLinksForTask(taskId);
        List<LightGroupRepresentation> result = new ArrayList<LightGroupRepresentation>(idLinks.size());
        for (HistoricIdentityLink link : idLinks) {
            if (link.getGroupId() != null) {
                Group group = groupCache.getGroup(link.getGroupId());
                if (group != null) {
                    result.add(new LightGroupRepresentation(group));
                }
            }
        }
        return result;
    }

    /**
     * Queries only live tasks, so completed or deleted tasks give NotFoundException; getTask and
     * the audit methods use history instead.
     */
    protected Task fetchTask(String taskId) {
        Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
        if (task == null) {
            throw new NotFoundException("Task with id: " + taskId + " does not exist");
        }
        return task;
    }

    /**
     * isBlank also rejects null and whitespace-only names; the length check is reached only for
     * non-blank names.
     */
    protected void validateName(String name) {
        if (StringUtils.isBlank(name)) {
            throw new BadRequestException("Task name is required");
        }
        if (name.length() > NAME_MAX_LENGTH) {
            throw new BadRequestException("Task name is too long");
        }
    }
}
