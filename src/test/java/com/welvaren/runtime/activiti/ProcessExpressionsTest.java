/*
 * Runs small BPMN processes on the Activiti engine to check the expression beans those processes
 * call: user-task assignment, due dates, user and email lookups within a tenant, reassigning a
 * running task from a service task, JUEL script tasks and variable rendering. The helpers save
 * users, groups and a tenant, then deploy either a one-user-task process that returns its open
 * task, or a one-service-task process whose "result" is read back from history. The tests share
 * the injected engine clock, the engine's authenticated user id and the Spring security context,
 * and the after-each hook resets all three.
 */
package com.welvaren.runtime.activiti;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.domain.idm.Group;
import com.welvaren.domain.idm.Tenant;
import com.welvaren.domain.idm.User;
import com.welvaren.model.editor.form.AmountFieldRepresentation;
import com.welvaren.repository.idm.GroupRepository;
import com.welvaren.runtime.activiti.bean.AmountVariableRenderer;
import com.welvaren.variable.FormVariableValueWrapper;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.activiti.engine.HistoryService;
import org.activiti.engine.impl.identity.Authentication;
import org.activiti.engine.runtime.Clock;
import org.activiti.engine.task.Task;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;

class ProcessExpressionsTest extends AbstractIntegrationTest {

    @Autowired
    private HistoryService historyService;

    @Autowired
    private GroupRepository groupRepository;

    @Autowired
    private AmountVariableRenderer amountVariableRenderer;

    @Autowired
    private Clock clock;

    /**
     * Runs after every test because one test moves the engine clock and another sets the
     * authenticated user and signs in. Without this, later tests would see a fixed time and a
     * logged-in user.
     */
    @AfterEach
    void resetClockAndUser() {
        // Puts the engine clock back on real time after the fixed 2030 dates used by the due-date
        // test.
        clock.reset();
        Authentication.setAuthenticatedUserId(null);
        SecurityContextHolder.clearContext();
    }

    /**
     * Saves the user and returns the saved instance, so its generated id can go into process
     * variables. A null tenantId gives a user with no tenant.
     */
    private User user(Long tenantId, String email, String firstName, String lastName) {
        User user = new User();
        user.setTenantId(tenantId);
        user.setEmail(email);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        return userRepository.save(user);
    }

    /**
     * The manager group links this group to another group whose members manage it. The members
     * list may be empty, as for "staff".
     */
    private Group group(String name, Group managerGroup, User... members) {
        Group group = new Group();
        group.setName(name);
        group.setManagerGroup(managerGroup);
        group.getUsers().addAll(java.util.Arrays.asList(members));
        return groupRepository.save(group);
    }

    /**
     * Returns the tenant's database id. The user-info test turns it into the engine tenant id by
     * prefixing "tenant_".
     */
    private Long tenant() {
        Tenant tenant = new Tenant();
        tenant.setName("acme");
        return tenantRepository.save(tenant).getId();
    }

    /**
     * Deploys a fresh process holding a single user task with the given XML attributes, starts it
     * and returns its one open task. singleResult fails if the query matches more than one task.
     */
    private Task startUserTask(String taskAttributes, Map<String, Object> variables) {
        String key = deployUserTaskProcess(taskAttributes);
        String processInstanceId = runtimeService.startProcessInstanceByKey(key, variables).getId();
        return taskService.createTaskQuery().processInstanceId(processInstanceId).singleResult();
    }

    /**
     * Runs a process whose one service task stores the expression's value in "result", and returns that value.
     */
    private Object evaluate(String tenantId, String expression, Map<String, Object> variables) {
        // The expression is pasted raw into a double-quoted XML attribute, so the tests write
        // string arguments in single quotes. activiti:initiator makes the engine store the
        // authenticated user id in the variable "initiator" at start.
        String key = deployProcess(newKey(), "<startEvent id=\"start\" activiti:initiator=\"initiator\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"expr\"/>"
                + "<serviceTask id=\"expr\" activiti:expression=\"" + expression + "\" activiti:resultVariable=\"result\"/>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"expr\" targetRef=\"end\"/><endEvent id=\"end\"/>", tenantId);
        // The process ends as soon as it starts, so its variables no longer exist at runtime, and
        // "result" is read from history instead. Starting it under tenantId gives the beans the
        // tenant to search in.
        String processInstanceId = runtimeService.startProcessInstanceByKeyAndTenantId(key, variables, tenantId).getId();
        return historyService.createHistoricVariableInstanceQuery().processInstanceId(processInstanceId)
                .variableName("result").singleResult().getValue();
    }

    /**
     * Keeps only identity links of type "candidate". It returns their group ids when groups is
     * true and their user ids otherwise, collected into a set so duplicates collapse.
     */
    private Set<String> candidates(Task task, boolean groups) {
        return taskService.getIdentityLinksForTask(task.getId()).stream().filter(link -> "candidate".equals(link.getType()))
                .map(link -> groups ? link.getGroupId() : link.getUserId()).collect(Collectors.toSet());
    }

    @Test
    void assignsUserTasksFromFieldsCandidatesAndGroupManagers() {
        // The assignee is the value of the named variable, so "42" becomes the assignee.
        Task task = startUserTask("activiti:assignee=\"${taskAssignmentBean.assignTaskToAssignee('someField', execution)}\"",
                Collections.singletonMap("someField", "42"));
        assertThat(task.getAssignee()).isEqualTo("42");

        // The list mixes the literal group "5" with field(g), the value of variable g. The Long 7
        // therefore shows up as candidate "7" beside "5".
        task = startUserTask("activiti:candidateGroups=\"${taskAssignmentBean.assignTaskToCandidateGroups('5,field(g)', execution)}\"",
                Collections.singletonMap("g", 7L));
        assertThat(candidates(task, true)).containsExactlyInAnyOrder("5", "7");

        User manager = user(null, "boss@example.com", "Big", "Boss");
        Group managers = group("managers", null, manager);
        // "staff" has no members of its own, only "managers" as its manager group. The expected
        // assignee is therefore the one member of that manager group.
        Group staff = group("staff", managers);
        task = startUserTask("activiti:assignee=\"${taskAssignmentBean.assignTaskToGroupManagerForField('grp', execution)}\"",
                Collections.singletonMap("grp", String.valueOf(staff.getId())));
        assertThat(task.getAssignee()).isEqualTo(String.valueOf(manager.getId()));

        User employee = user(null, "e@example.com", "Eve", "Employee");
        // The primary group is set after the first save, so the user is saved again. The chain
        // then runs from employee to "staff", to "managers", to the manager.
        employee.setPrimaryGroupId(staff.getId());
        userRepository.save(employee);
        task = startUserTask("activiti:assignee=\"${taskAssignmentBean.assignTaskToPrimaryGroupManagerForField('emp', execution)}\"",
                Collections.singletonMap("emp", employee.getId()));
        assertThat(task.getAssignee()).isEqualTo(String.valueOf(manager.getId()));
    }

    @Test
    void setsDueDatesFromTheEngineClockAndFromVariables() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // With the clock at 2030-01-10 09:30, the arguments (0,0,2,0,0,0) add two days, giving
        // 2030-01-12 09:30. The third argument therefore counts days.
        clock.setCurrentTime(format.parse("2030-01-10 09:30"));
        Task task = startUserTask("activiti:dueDate=\"${taskDueDateBean.calculateDueDate(0,0,2,0,0,0)}\"", new HashMap<>());
        assertThat(task.getDueDate()).isEqualTo(format.parse("2030-01-12 09:30"));

        // Starts from the date in "start" (2030-03-01, read as midnight) and subtracts 1 day and 2
        // hours (fourth argument). Midnight 03-01 minus one day is 02-28 00:00, and minus two
        // hours is 2030-02-27 22:00.
        task = startUserTask("activiti:dueDate=\"${taskDueDateBean.calculateDueDateWithVariable('start','subtract',0,0,1,2,0,0, execution)}\"",
                Collections.singletonMap("start", "2030-03-01"));
        assertThat(task.getDueDate()).isEqualTo(format.parse("2030-02-27 22:00"));
    }

    @Test
    void resolvesUserInfoAndEmailsWithinTheTenant() {
        Long tenantId = tenant();
        String tenant = "tenant_" + tenantId;
        Group primary = group("sales", null);
        User user = user(tenantId, "ann@example.com", "Ann", "Smith");
        user.setPrimaryGroupId(primary.getId());
        userRepository.save(user);
        // The outsider has no tenant. Looking up the outsider's email from inside the tenant gives
        // "", and so does the unknown id '999999'.
        User outsider = user(null, "out@example.com", "Out", "Sider");

        Map<String, Object> variables = new HashMap<>();
        variables.put("uid", user.getId());
        variables.put("other", outsider.getId());
        assertThat(evaluate(tenant, "${userInfoBean.getEmail(uid, execution)}", variables)).isEqualTo("ann@example.com");
        assertThat(evaluate(tenant, "${userInfoBean.getFullName(uid, execution)}", variables)).isEqualTo("Ann Smith");
        assertThat(evaluate(tenant, "${userInfoBean.getEmail(other, execution)}", variables)).isEqualTo("");
        assertThat(evaluate(tenant, "${userInfoBean.getFullName('999999', execution)}", variables)).isEqualTo("");
        // emailBean.getEmail takes the variable name 'uid' as a quoted string, whereas
        // userInfoBean takes the variable's value.
        assertThat(evaluate(tenant, "${emailBean.getEmail('uid', execution)}", variables)).isEqualTo("ann@example.com");

        // Set before the start, so the start event copies Ann's id into "initiator".
        Authentication.setAuthenticatedUserId(String.valueOf(user.getId()));
        assertThat(evaluate(tenant, "${emailBean.getProcessInitiator(execution)}", variables)).isEqualTo("ann@example.com");

        // Signs Ann in through the base class before getPrimaryGroupName, the only call here that
        // gets no execution.
        login(user);
        assertThat(evaluate(tenant, "${userInfoBean.getPrimaryGroupName(uid)}", variables)).isEqualTo("sales");
    }

    @Test
    void reassignsAnActiveTaskFromAServiceTask() {
        // A parallel gateway opens "review" (assigned to kermit) and "escalate" side by side.
        // Completing "escalate" runs the assign delegate, whose fields target "review" with
        // candidate groups "sales" and field(grp).
        String key = deployProcess(newKey(), "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"fork\"/>"
                + "<parallelGateway id=\"fork\"/><sequenceFlow id=\"f2\" sourceRef=\"fork\" targetRef=\"review\"/>"
                + "<sequenceFlow id=\"f3\" sourceRef=\"fork\" targetRef=\"escalate\"/>"
                + "<userTask id=\"review\" activiti:assignee=\"kermit\"/><sequenceFlow id=\"f4\" sourceRef=\"review\" targetRef=\"end1\"/>"
                + "<endEvent id=\"end1\"/><userTask id=\"escalate\"/><sequenceFlow id=\"f5\" sourceRef=\"escalate\" targetRef=\"assign\"/>"
                + "<serviceTask id=\"assign\" activiti:class=\"com.welvaren.runtime.activiti.KickstartAssignTaskDelegate\">"
                + "<extensionElements><activiti:field name=\"taskDefinitionKey\" stringValue=\"review\"/>"
                + "<activiti:field name=\"candidateGroups\" stringValue=\"sales,field(grp)\"/></extensionElements></serviceTask>"
                + "<sequenceFlow id=\"f6\" sourceRef=\"assign\" targetRef=\"end2\"/><endEvent id=\"end2\"/>");
        String processInstanceId = runtimeService.startProcessInstanceByKey(key, Collections.singletonMap("grp", "support")).getId();
        // Completing "escalate" runs the service task right away, while "review" is still open in
        // the other branch.
        taskService.complete(taskService.createTaskQuery().processInstanceId(processInstanceId).taskDefinitionKey("escalate").singleResult().getId());

        Task review = taskService.createTaskQuery().processInstanceId(processInstanceId).taskDefinitionKey("review").singleResult();
        // The delegate leaves "review" without an assignee and with "sales" and "support" as
        // candidate groups, where "support" comes from the variable grp.
        assertThat(review.getAssignee()).isNull();
        assertThat(candidates(review, true)).containsExactlyInAnyOrder("sales", "support");
    }

    @Test
    void runsJuelScriptTasks() {
        // The trailing user task keeps the instance alive, so "doubled" can be read at runtime.
        String key = deployProcess(newKey(), "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"script\"/>"
                + "<scriptTask id=\"script\" scriptFormat=\"juel\" activiti:resultVariable=\"doubled\"><script>${amount * 2}</script></scriptTask>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"script\" targetRef=\"wait\"/><userTask id=\"wait\"/>");
        String processInstanceId = runtimeService.startProcessInstanceByKey(key, Collections.singletonMap("amount", 21)).getId();
        // EL integer arithmetic gives a Long, so 21 * 2 comes back as 42L and not Integer 42.
        assertThat(runtimeService.getVariable(processInstanceId, "doubled")).isEqualTo(42L);
    }

    @Test
    void rendersAmountsWithTheirCurrencyAndOtherValuesAsText() {
        AmountFieldRepresentation field = new AmountFieldRepresentation();
        field.setCurrency("€");
        field.setEnableFractions(true);
        // With fractions enabled, 1234.567 is rounded to two decimals and grouped as "1,234.57",
        // after a leading space and the currency symbol. With fractions disabled it rounds to
        // "1,235". A null value renders as "".
        assertThat(amountVariableRenderer.render(new FormVariableValueWrapper(field, 1234.567))).isEqualTo(" € 1,234.57");
        field.setEnableFractions(false);
        assertThat(amountVariableRenderer.render(new FormVariableValueWrapper(field, 1234.567))).isEqualTo(" € 1,235");
        assertThat(amountVariableRenderer.render(new FormVariableValueWrapper(field, null))).isEqualTo("");

        Map<String, Object> variables = Collections.singletonMap("when", new Date(0));
        // Evaluated with an empty tenant id. A Date variable renders as its toString(), and a
        // variable that was never set renders as "".
        assertThat(evaluate("", "${defaultVariableRenderer.render(execution, 'when')}", variables)).isEqualTo(new Date(0).toString());
        assertThat(evaluate("", "${defaultVariableRenderer.render(execution, 'unset')}", variables)).isEqualTo("");
    }
}
