package com.welvaren.util;

import com.welvaren.domain.idm.Group;
import com.welvaren.domain.idm.User;
import com.welvaren.model.runtime.TaskRepresentation;
import com.welvaren.service.api.GroupService;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.engine.HistoryService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.history.HistoricIdentityLink;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.task.IdentityLinkType;
import org.activiti.engine.task.TaskInfo;
import org.apache.commons.collections.CollectionUtils;

/**
 * What a user may do with a task, as far as the task's candidates and its process definition say.
 */
public class TaskUtil {

    /**
     * Extension element of a user task: "true" when the user who started the process may complete the task.
     */
    public static final String INITIATOR_CAN_COMPLETE_EXTENSION = "initiator-can-complete";

    /**
     * Sets on the representation whether the user is one of the task's candidate users, a member of one of its
     * candidate groups (or of a group below one), a member of the manager group of one of its candidate groups,
     * and whether the task lets the process initiator complete it.
     */
    public static void fillPermissionInformation(TaskRepresentation taskRepresentation, TaskInfo task, User currentUser,
            HistoryService historyService, RepositoryService repositoryService, GroupService groupService) {

        String userId = String.valueOf(currentUser.getId());
        List<Long> userGroupIds = groupService.getGroupIdsForUser(currentUser.getId());

        boolean memberOfCandidateUsers = false;
        boolean memberOfCandidateGroup = false;
        boolean managerOfCandidateGroup = false;

        for (HistoricIdentityLink identityLink : historyService.getHistoricIdentityLinksForTask(task.getId())) {
            if (!IdentityLinkType.CANDIDATE.equals(identityLink.getType())) {
                continue;
            }
            if (userId.equals(identityLink.getUserId())) {
                memberOfCandidateUsers = true;
            }
            Long groupId = toGroupId(identityLink.getGroupId());
            if (groupId != null) {
                if (!memberOfCandidateGroup && CollectionUtils.containsAny(userGroupIds, getGroupAndChildGroupIds(groupId, groupService))) {
                    memberOfCandidateGroup = true;
                }
                if (!managerOfCandidateGroup) {
                    Group group = groupService.getGroup(groupId, false, false, false, false, true);
                    if (group != null && group.getManagerGroup() != null && userGroupIds.contains(group.getManagerGroup().getId())) {
                        managerOfCandidateGroup = true;
                    }
                }
            }
        }

        taskRepresentation.setMemberOfCandidateUsers(memberOfCandidateUsers);
        taskRepresentation.setMemberOfCandidateGroup(memberOfCandidateGroup);
        taskRepresentation.setManagerOfCandidateGroup(managerOfCandidateGroup);
        taskRepresentation.setInitiatorCanCompleteTask(isInitiatorCanCompleteTask(task, repositoryService));
    }

    /**
     * Whether the task's user task element in its process definition says that the process initiator may
     * complete it. False for tasks outside a process.
     */
    public static boolean isInitiatorCanCompleteTask(TaskInfo task, RepositoryService repositoryService) {
        if (task.getProcessDefinitionId() == null || task.getTaskDefinitionKey() == null) {
            return false;
        }
        BpmnModel bpmnModel = repositoryService.getBpmnModel(task.getProcessDefinitionId());
        FlowElement flowElement = bpmnModel != null ? bpmnModel.getFlowElement(task.getTaskDefinitionKey()) : null;
        if (flowElement == null) {
            return false;
        }
        Map<String, List<ExtensionElement>> extensionElements = flowElement.getExtensionElements();
        List<ExtensionElement> initiatorCanComplete = extensionElements != null ? extensionElements.get(INITIATOR_CAN_COMPLETE_EXTENSION) : null;
        return CollectionUtils.isNotEmpty(initiatorCanComplete) && Boolean.parseBoolean(initiatorCanComplete.get(0).getElementText());
    }

    /**
     * Whether the user started the process instance of the task. False for tasks outside a process.
     */
    public static boolean isProcessInitiator(TaskInfo task, User user, HistoryService historyService) {
        if (task.getProcessInstanceId() == null) {
            return false;
        }
        HistoricProcessInstance processInstance = historyService.createHistoricProcessInstanceQuery()
                .processInstanceId(task.getProcessInstanceId()).singleResult();
        return processInstance != null && String.valueOf(user.getId()).equals(processInstance.getStartUserId());
    }

    /**
     * The id of a group in an identity link, or null when the link has no group or its group id is not a number.
     */
    protected static Long toGroupId(String groupId) {
        if (groupId == null) {
            return null;
        }
        try {
            return Long.valueOf(groupId);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    protected static Set<Long> getGroupAndChildGroupIds(Long groupId, GroupService groupService) {
        Set<Long> groupIds = new HashSet<>();
        collectGroupAndChildGroupIds(groupId, groupService, groupIds);
        return groupIds;
    }

    protected static void collectGroupAndChildGroupIds(Long groupId, GroupService groupService, Set<Long> groupIds) {
        if (groupIds.add(groupId)) {
            for (Group childGroup : groupService.getChildrenGroups(groupId)) {
                collectGroupAndChildGroupIds(childGroup.getId(), groupService, groupIds);
            }
        }
    }
}
