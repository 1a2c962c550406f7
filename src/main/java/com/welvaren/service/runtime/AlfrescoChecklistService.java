/*
 * Serves a task's checklist, meaning its child tasks: it reads them, adds new ones and stores a
 * user-chosen display order. Each public method checks read permission on the parent task for the
 * current user. Child tasks are read from history in creation order, and a saved order is kept as
 * JSON in a ChecklistOrder row keyed by the parent task id. getValidChecklistOrder reconciles that
 * order with the current children both when saving and when reading. getOrderedChecklist then
 * builds representations carrying the parent name and the cached assignee.
 */
package com.welvaren.service.runtime;

import com.welvaren.domain.idm.User;
import com.welvaren.domain.runtime.ChecklistOrder;
import com.welvaren.model.common.ResultListDataRepresentation;
import com.welvaren.model.idm.LightUserRepresentation;
import com.welvaren.model.runtime.ChecklistOrderRepresentation;
import com.welvaren.model.runtime.TaskRepresentation;
import com.welvaren.repository.runtime.ChecklistOrderRepository;
import com.welvaren.repository.runtime.RuntimeAppDeploymentRepository;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.api.UserCache;
import com.welvaren.service.exception.BadRequestException;
import com.welvaren.service.exception.InternalServerErrorException;
import com.welvaren.service.exception.NotFoundException;
import com.welvaren.util.TenantHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ManagementService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.history.HistoricTaskInstanceQuery;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskInfo;
import org.activiti.engine.task.TaskQuery;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlfrescoChecklistService {

    @Autowired
    private PermissionService permissionService;

    @Autowired
    private HistoryService historyService;

    @Autowired
    protected TaskService taskService;

    @Autowired
    protected ManagementService managementService;

    @Autowired
    protected UserCache userCache;

    @Autowired
    protected RepositoryService repositoryService;

    @Autowired
    protected RuntimeAppDeploymentRepository runtimeAppDeploymentRepository;

    /**
     * Holds the JSON item order per parent task id, read back with findByTaskId by both
     * getChecklist and orderChecklist.
     */
    @Autowired
    protected ChecklistOrderRepository checklistOrderRepository;

    @Autowired
    protected ObjectMapper objectMapper;

    public ResultListDataRepresentation<TaskRepresentation> getChecklist(String taskId) {
        if (taskId == null) {
            throw new BadRequestException("taskId is required");
        }

        // The permission check also returns the parent task from history, which supplies the
        // parent name written into each checklist item.
        HistoricTaskInstance task = permissionService.validateReadPermissionOnTask(SecurityUtils.getCurrentUserObject(), taskId);

        // History is queried rather than the runtime task table, so completed subtasks stay in the
        // checklist. Ascending creation time is the order used for items missing from the saved
        // order.
        List<HistoricTaskInstance> tasks = historyService
                .createHistoricTaskInstanceQuery()
                .taskParentTaskId(taskId)
                .orderByTaskCreateTime().asc()
                .list();

        // With no saved order this stays empty, so every subtask falls through to creation order.
        List<String> checklistItemsOrder = new ArrayList<>();
        ChecklistOrder checklistOrder = checklistOrderRepository.findByTaskId(taskId);
        if (checklistOrder != null && checklistOrder.getItemsOrder() != null) {
            try {
                ChecklistOrderRepresentation checklistOrderRepresentation = objectMapper.readValue(checklistOrder.getItemsOrder(), ChecklistOrderRepresentation.class);
                checklistItemsOrder = checklistOrderRepresentation.getOrder();
            } catch (IOException e) {
                throw new InternalServerErrorException("Error reading checklist order", e);
            }
        }

        return getOrderedChecklist(task, tasks, checklistItemsOrder);
    }

    public TaskRepresentation addSubtask(String taskId, TaskRepresentation taskRepresentation) {
        // A new subtask must carry a name and no id, because the engine assigns the id when the
        // task is saved.
        if (StringUtils.isEmpty(taskRepresentation.getName())) {
            throw new BadRequestException("Task name is required");
        }

        if (StringUtils.isNotEmpty(taskRepresentation.getId())) {
            throw new BadRequestException("Task id should be empty");
        }

        // The runtime query finds only active tasks, so a completed parent gives NotFoundException
        // here.
        Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
        if (task == null) {
            throw new NotFoundException("No task found with id: " + taskId);
        }

        permissionService.validateReadPermissionOnTask(SecurityUtils.getCurrentUserObject(), taskId);

        Task subtask = taskService.newTask();
        User currentUser = SecurityUtils.getCurrentUserObject();
        ((TaskEntity) subtask).setTenantId(TenantHelper.getTenantIdForUser(currentUser));
        // The representation is applied first, so the parent id set next always comes from the
        // taskId argument.
        taskRepresentation.fillTask(subtask);
        subtask.setParentTaskId(taskId);
        // A category given in the representation is kept. Otherwise the subtask gets the id of the
        // app definition whose deployment holds the parent's process definition. A parent without
        // a process passes on its own category, and with none the subtask stays uncategorized.
        if (subtask.getCategory() == null) {
            if (task.getProcessDefinitionId() != null) {
                String deploymentId = repositoryService.getProcessDefinition(task.getProcessDefinitionId()).getDeploymentId();
                subtask.setCategory(String.valueOf(runtimeAppDeploymentRepository.findByDeploymentId(deploymentId).getAppDefinition().getId()));
            } else if (task.getCategory() != null) {
                subtask.setCategory(task.getCategory());
            }
        }
        taskService.saveTask(subtask);

        return createTaskRepresentation(subtask, task);
    }

    public void orderChecklist(String taskId, ChecklistOrderRepresentation checklistOrderRepresentation) {

        Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
        if (task == null) {
            throw new NotFoundException("No task found with id: " + taskId);
        }

        permissionService.validateReadPermissionOnTask(SecurityUtils.getCurrentUserObject(), taskId);

        // Reuses the saved row for this task, or starts a new one bound to the task id.
        ChecklistOrder checklistOrder = checklistOrderRepository.findByTaskId(taskId);
        if (checklistOrder == null) {
            checklistOrder = new ChecklistOrder();
            checklistOrder.setTaskId(taskId);
        }

        List<HistoricTaskInstance> tasks = historyService
                .createHistoricTaskInstanceQuery()
                .taskParentTaskId(taskId)
                .orderByTaskCreateTime().asc()
                .list();

        // The incoming order is cleaned against the current subtasks before saving, so the stored
        // JSON names only ids that are children at this moment. Subtasks added later still show,
        // after the ordered ones, because reading reconciles again.
        checklistOrderRepresentation.setOrder(getValidChecklistOrder(task, tasks, checklistOrderRepresentation.getOrder()));

        try {
            checklistOrder.setItemsOrder(objectMapper.writeValueAsString(checklistOrderRepresentation));
        } catch (IOException e) {
            throw new InternalServerErrorException("Error writing checklist order", e);
        }

        checklistOrderRepository.save(checklistOrder);
    }

    protected TaskRepresentation createTaskRepresentation(TaskInfo task, TaskInfo parentTask) {

        TaskRepresentation taskRepresentation = new TaskRepresentation(task, null);

        if (parentTask != null) {
            taskRepresentation.setParentTaskName(parentTask.getName());
        }

        // Assignee details come from the user cache and are set only when the cache returns a user
        // for that id.
        if (task.getAssignee() != null) {
            UserCache.CachedUser cachedUser = userCache.getUser(task.getAssignee());
            if (cachedUser != null && cachedUser.getUser() != null) {
                User assignee = cachedUser.getUser();
                taskRepresentation.setAssignee(new LightUserRepresentation(assignee));
            }
        }

        return taskRepresentation;
    }

    /**
     * Builds the order in two passes. The first takes ids from order that are current subtasks, in
     * order's sequence with repeats dropped. The second appends the remaining subtasks in list
     * order. For subtasks [a, b, c] and order [c, x, c, a], the first pass gives [c, a]: x is not
     * a child and the second c repeats. Then b is appended, giving [c, a, b].
     */
    protected List<String> getValidChecklistOrder(TaskInfo task,
                                                  List<HistoricTaskInstance> subtasks,
                                                  List<String> order) {

        List<String> validTaskIdsOrdered = new ArrayList<>();
        List<String> validTaskIdsUnOrdered = new ArrayList<>();
        List<String> orderedlist = new ArrayList<>();
        for (HistoricTaskInstance subtask : subtasks) {
            if (order.contains(subtask.getId())) {
                validTaskIdsOrdered.add(subtask.getId());
            } else {
                validTaskIdsUnOrdered.add(subtask.getId());
            }
        }

        for (String taskId : order) {
            if (validTaskIdsOrdered.contains(taskId)) {
                if (!orderedlist.contains(taskId)) {
                    orderedlist.add(taskId);
                }
            }
        }

        orderedlist.addAll(validTaskIdsUnOrdered);
        return orderedlist;
    }

    protected ResultListDataRepresentation<TaskRepresentation> getOrderedChecklist(TaskInfo task,
            List<HistoricTaskInstance> subtasks,
            List<String> order) {

        // Keyed by subtask id so that items can be taken out in the computed order. Every id in
        // that order is a subtask, so each remove finds its entry.
        Map<String, TaskRepresentation> tasksMap = new HashMap<>();
        for (HistoricTaskInstance subtask : subtasks) {
            tasksMap.put(subtask.getId(), createTaskRepresentation(subtask, task));
        }

        List<TaskRepresentation> checklist = new ArrayList<>();

        for (String taskId : getValidChecklistOrder(task, subtasks, order)) {
            checklist.add(tasksMap.remove(taskId));
        }

        return new ResultListDataRepresentation<>(checklist);
    }
}
