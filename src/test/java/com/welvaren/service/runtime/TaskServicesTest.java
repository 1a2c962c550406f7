/*
 * Integration tests for task-level services. AlfrescoTaskService covers reading, claiming,
 * involving, assigning, updating and completing tasks, plus their variables.
 * AlfrescoChecklistService covers subtasks and their order, and ActivitiService covers starting
 * process instances. Tasks come from a one-user-task process deployed by deployUserTaskProcess,
 * with the given attributes placed on the task element. Engine candidate, assignee and group ids
 * are the string forms of IDM user and group ids. Permission checks are exercised by logging in
 * different users between calls, and clearUser resets the security context after each test.
 */
package com.welvaren.service.runtime;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.domain.idm.Group;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.idm.UserStatus;
import com.welvaren.model.idm.LightGroupRepresentation;
import com.welvaren.model.idm.LightUserRepresentation;
import com.welvaren.model.runtime.ChecklistOrderRepresentation;
import com.welvaren.model.runtime.RestVariable;
import com.welvaren.model.runtime.RestVariable.RestVariableScope;
import com.welvaren.model.runtime.TaskRepresentation;
import com.welvaren.model.runtime.TaskUpdateRepresentation;
import com.welvaren.repository.idm.GroupRepository;
import com.welvaren.service.exception.ConflictingRequestException;
import com.welvaren.service.exception.NotFoundException;
import com.welvaren.service.exception.NotPermittedException;
import com.welvaren.service.runtime.dto.UserIdentifierRepresentation;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;

class TaskServicesTest extends AbstractIntegrationTest {

    @Autowired
    private AlfrescoTaskService alfrescoTaskService;
    @Autowired
    private AlfrescoChecklistService checklistService;
    @Autowired
    private ActivitiService activitiService;

    @Autowired
    private GroupRepository groupRepository;

    @AfterEach
    void clearUser() {
        SecurityContextHolder.clearContext();
    }

    private User user(String name) {
        User user = new User();
        user.setEmail(name + "@example.com");
        user.setFirstName(name);
        user.setLastName("Test");
        user.setStatus(UserStatus.ACTIVE);
        // The user is saved as ACTIVE, and its generated id, as a string, is the engine user id
        // that the tests place in task attributes and variables.
        return userRepository.save(user);
    }

    /**
     * The optional parent lets a test build a group nested under another. Members are added before
     * saving, so the membership is stored with the group.
     */
    private Group group(String name, Group parent, User... members) {
        Group group = new Group();
        group.setName(name);
        group.setParentGroup(parent);
        group.getUsers().addAll(Arrays.asList(members));
        return groupRepository.save(group);
    }

    private static UserIdentifierRepresentation userId(User user) {
        UserIdentifierRepresentation identifier = new UserIdentifierRepresentation();
        identifier.setUserId(String.valueOf(user.getId()));
        return identifier;
    }

    private Task startTask(String taskAttributes, Map<String, Object> variables) {
        String processInstanceId = runtimeService.startProcessInstanceByKey(deployUserTaskProcess(taskAttributes), variables).getId();
        // A single result suffices because the deployed process has exactly one user task, active
        // once the instance starts.
        return taskService.createTaskQuery().processInstanceId(processInstanceId).singleResult();
    }

    private List<String> links(String taskId) {
        // Each identity link becomes its type followed by "u" and the user id or "g" and the group
        // id, for example "candidate:u7", so user and group links are easy to tell apart.
        return alfrescoTaskService.getIdentityLinks(taskId).stream()
                .map(link -> link.getType() + ":" + (link.getUser() != null ? "u" + link.getUser() : "g" + link.getGroup()))
                .collect(Collectors.toList());
    }

    @Test
    void claimsInvolvesAssignsUpdatesAndCompletesAProcessTask() {
        User owner = user("owner");
        User colleague = user("colleague");
        Group team = group("team", null);
        // The candidate user is resolved from the process variable cand when the task is created.
        Task task = startTask("activiti:candidateUsers=\"${cand}\"", Collections.singletonMap("cand", String.valueOf(owner.getId())));
        String id = task.getId();
        login(owner);

        TaskRepresentation rep = alfrescoTaskService.getTask(id, null);
        assertThat(rep).extracting("name", "processDefinitionId").containsExactly("Task", task.getProcessDefinitionId());
        assertThat(rep.isMemberOfCandidateUsers()).isTrue();

        // Claiming makes owner the assignee. The candidate link stays as well, and involving adds
        // participant links for the colleague and the team.
        alfrescoTaskService.claimTask(id);
        alfrescoTaskService.involveUser(id, userId(colleague));
        alfrescoTaskService.involveGroup(id, String.valueOf(team.getId()));
        rep = alfrescoTaskService.getTask(id, null);
        assertThat(rep.getAssignee().getId()).isEqualTo(owner.getId());
        assertThat(rep.getInvolvedPeople()).extracting(LightUserRepresentation::getId).contains(colleague.getId());
        assertThat(rep.getInvolvedGroups()).extracting(LightGroupRepresentation::getId).containsExactly(team.getId());
        assertThat(links(id)).contains("candidate:u" + owner.getId(), "assignee:u" + owner.getId(),
                "participant:u" + colleague.getId(), "participant:g" + team.getId());

        alfrescoTaskService.removeInvolvedUser(id, userId(colleague));
        alfrescoTaskService.removeInvolvedGroup(id, String.valueOf(team.getId()));
        assertThat(links(id)).doesNotContain("participant:u" + colleague.getId(), "participant:g" + team.getId());

        // Assigning replaces the assignee link, so the owner's assignee link must be gone
        // afterwards.
        rep = alfrescoTaskService.assignTask(id, userId(colleague));
        assertThat(rep.getAssignee().getId()).isEqualTo(colleague.getId());
        assertThat(links(id)).contains("assignee:u" + colleague.getId()).doesNotContain("assignee:u" + owner.getId());

        TaskUpdateRepresentation update = new TaskUpdateRepresentation();
        update.setName("Review");
        update.setDescription("Read it");
        update.setPriority(80);
        alfrescoTaskService.updateTask(id, update);
        rep = alfrescoTaskService.getTask(id, null);
        assertThat(rep).extracting("name", "description", "priority").containsExactly("Review", "Read it", 80);

        // Only the assignee may complete, so the colleague logs in first. The task is then still
        // readable with an end date, and the one-task process instance has ended.
        login(colleague);
        alfrescoTaskService.completeTask(id);
        assertThat(alfrescoTaskService.getTask(id, null).getEndDate()).isNotNull();
        assertThat(runtimeService.createProcessInstanceQuery().processInstanceId(task.getProcessInstanceId()).count()).isZero();
    }

    @Test
    void refusesTasksTheUserMayNotSeeClaimOrComplete() {
        User member = user("member");
        User outsider = user("outsider");
        Group parent = group("dept", null);
        group("unit", parent, member);
        Task task = startTask("activiti:candidateGroups=\"${grp}\"", Collections.singletonMap("grp", String.valueOf(parent.getId())));
        String id = task.getId();

        login(outsider);
        // The outsider has no link to the task directly or through a group, so reading, listing
        // links and claiming are all refused.
        assertThatThrownBy(() -> alfrescoTaskService.getTask(id, null)).isInstanceOf(NotPermittedException.class);
        assertThatThrownBy(() -> alfrescoTaskService.getIdentityLinks(id)).isInstanceOf(NotPermittedException.class);
        assertThatThrownBy(() -> alfrescoTaskService.claimTask(id)).isInstanceOf(NotPermittedException.class);
        // An unknown task id is reported as not found rather than not permitted.
        assertThatThrownBy(() -> alfrescoTaskService.getTask("no-such-task", null)).isInstanceOf(NotFoundException.class);

        // a member of a group below the candidate group may see and claim the task, but only the assignee completes it
        login(member);
        assertThat(alfrescoTaskService.getTask(id, null).isMemberOfCandidateGroup()).isTrue();
        assertThatThrownBy(() -> alfrescoTaskService.completeTask(id)).isInstanceOf(NotPermittedException.class);
        alfrescoTaskService.claimTask(id);
        // The claim stores the member's id as a string as the engine assignee.
        assertThat(taskService.createTaskQuery().taskId(id).singleResult().getAssignee()).isEqualTo(String.valueOf(member.getId()));
    }

    @Test
    void createsReadsUpdatesAndDeletesTaskVariables() {
        User owner = user("vars");
        // The process variable amount is created at start, so it lives on the instance and appears
        // as GLOBAL from the task.
        Task task = startTask("activiti:assignee=\"" + owner.getId() + "\"", Collections.singletonMap("amount", 5L));
        String id = task.getId();
        login(owner);

        RestVariable due = new RestVariable();
        due.setName("due");
        due.setType("date");
        due.setValue("2030-01-02T03:04:05.000Z");
        RestVariable count = new RestVariable();
        count.setName("count");
        count.setValue(3);
        // due has type date and an ISO string value, so it is stored as a java.util.Date. count
        // has no type and the value 3, and is reported as integer. Both are created local to the
        // task.
        alfrescoTaskService.createVariables(id, Arrays.asList(due, count));
        assertThat(taskService.getVariableLocal(id, "due")).isInstanceOf(Date.class);
        // The listing merges the task's local variables with the process variables. The date is
        // rendered back as the same ISO string.
        assertThat(alfrescoTaskService.getVariables(id, null)).extracting(v -> v.getName() + "/" + v.getType() + "/" + v.getVariableScope() + "/" + v.getValue())
                .containsExactlyInAnyOrder("due/date/LOCAL/2030-01-02T03:04:05.000Z", "count/integer/LOCAL/3", "amount/long/GLOBAL/5");
        // Creating a variable that already exists locally is refused as a conflict, not
        // overwritten.
        assertThatThrownBy(() -> alfrescoTaskService.createVariables(id, Collections.singletonList(count)))
                .isInstanceOf(ConflictingRequestException.class);

        count.setValue(4);
        alfrescoTaskService.updateVariable(id, "count", count);
        RestVariable amount = new RestVariable();
        amount.setType("long");
        amount.setValue(7);
        amount.setVariableScope(RestVariableScope.GLOBAL);
        // With GLOBAL scope the update writes the process variable, and type long turns the
        // integer 7 into the Long 7L checked below.
        alfrescoTaskService.updateVariable(id, "amount", amount);
        assertThat(alfrescoTaskService.getVariable(id, "count", "local").getValue()).isEqualTo(4);
        assertThat(runtimeService.getVariable(task.getProcessInstanceId(), "amount")).isEqualTo(7L);

        alfrescoTaskService.deleteVariable(id, "count", null);
        assertThatThrownBy(() -> alfrescoTaskService.getVariable(id, "count", null)).isInstanceOf(NotFoundException.class);
        // After the local count is deleted, a lookup with no scope still finds amount and reports
        // it as GLOBAL, so an unscoped lookup reaches process variables too.
        assertThat(alfrescoTaskService.getVariable(id, "amount", null).getVariableScope()).isEqualTo(RestVariableScope.GLOBAL);
    }

    @Test
    void ordersAndReadsBackAChecklist() {
        login(user("lister"));
        TaskRepresentation parent = new TaskRepresentation();
        parent.setName("Trip");
        parent.setCategory("travel");
        // A standalone task with a category, created through the service so the logged-in user can
        // add subtasks to it.
        String parentId = alfrescoTaskService.createNewTask(parent).getId();
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) {
            TaskRepresentation item = new TaskRepresentation();
            item.setName("item" + i);
            TaskRepresentation added = checklistService.addSubtask(parentId, item);
            // Each subtask reports the parent's name and takes the parent's category, although
            // only the name was set on it.
            assertThat(added).extracting("parentTaskName", "category").containsExactly("Trip", "travel");
            ids[i] = added.getId();
        }

        ChecklistOrderRepresentation order = new ChecklistOrderRepresentation();
        order.setOrder(Arrays.asList(ids[2], ids[0]));
        checklistService.orderChecklist(parentId, order);
        // Only two ids are ordered. They come first in the given order, and the unlisted item1
        // follows them.
        assertThat(checklistService.getChecklist(parentId).getData()).extracting(TaskRepresentation::getName)
                .containsExactly("item2", "item0", "item1");

        // a second order replaces the first; unknown and repeated ids are dropped
        order.setOrder(Arrays.asList(ids[1], "unknown", ids[2], ids[1]));
        checklistService.orderChecklist(parentId, order);
        // The result ids[1], ids[2], ids[0] matches only the new order, with ids[0] appended as
        // unlisted, so nothing from the first order is kept.
        assertThat(checklistService.getChecklist(parentId).getData()).extracting(TaskRepresentation::getId)
                .containsExactly(ids[1], ids[2], ids[0]);
    }

    @Test
    void startsAProcessInstanceWithVariablesNameAndBusinessKey() {
        // An empty attribute string deploys the plain one-task process. Its key is used to find
        // the definition id that ActivitiService starts from.
        String definitionId = repositoryService.createProcessDefinitionQuery().processDefinitionKey(deployUserTaskProcess("")).singleResult().getId();
        Map<String, Object> variables = new HashMap<>();
        variables.put("customer", "ACME");
        variables.put("amount", 12);

        // The four-argument call sets the variables, the instance name and the business key in one
        // step.
        ProcessInstance instance = activitiService.startProcessInstance(definitionId, variables, "Order 12", "BK-12");
        ProcessInstance stored = runtimeService.createProcessInstanceQuery().processInstanceId(instance.getId()).singleResult();
        assertThat(stored).extracting("name", "businessKey").containsExactly("Order 12", "BK-12");
        // The stored variables equal the given map, so the string and integer values are kept
        // without conversion.
        assertThat(runtimeService.getVariables(instance.getId())).isEqualTo(variables);

        // The three-argument call accepts null variables. The stored instance has no business key
        // and no variables.
        instance = activitiService.startProcessInstance(definitionId, null, "No key");
        stored = runtimeService.createProcessInstanceQuery().processInstanceId(instance.getId()).singleResult();
        assertThat(stored).extracting("name", "businessKey").containsExactly("No key", null);
        assertThat(runtimeService.getVariables(instance.getId())).isEmpty();
    }
}
