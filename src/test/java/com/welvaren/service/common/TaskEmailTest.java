/*
 * Checks the mail and the involvement that task listeners produce. On task creation, the candidate
 * group's members are mailed and the members of the group's manager group become participants; on
 * assignment, the assignee is mailed. Mail is switched on only for this test, through a copied
 * environment with email.enabled set to true, and the original environment is put back in finally.
 * subjectsFor polls the SMTP server for the messages sent to one address.
 */
package com.welvaren.service.common;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.domain.idm.Group;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.idm.UserStatus;
import com.welvaren.repository.idm.GroupRepository;
import com.welvaren.stubs.SmtpServerLauncher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.StandardEnvironment;

class TaskEmailTest extends AbstractIntegrationTest {

    @Autowired
    private EmailService emailService;

    @Autowired
    private ConfigurableEnvironment environment;

    @Autowired
    private SmtpServerLauncher smtpServer;

    @Autowired
    private GroupRepository groupRepository;

    private User user(String name) {
        User user = new User();
        // The random part makes each address unique, so filtering received mail by recipient skips
        // mail left behind by other tests.
        user.setEmail(name + "-" + UUID.randomUUID() + "@example.com");
        user.setFirstName(name);
        user.setLastName("Test");
        user.setStatus(UserStatus.ACTIVE);
        return userRepository.save(user);
    }

    /**
     * managerGroup links this group to the group whose members the involveGroupManager listener
     * adds as participants.
     */
    private Group group(String name, Group managerGroup, User... members) {
        Group group = new Group();
        group.setName(name);
        group.setManagerGroup(managerGroup);
        group.getUsers().addAll(Arrays.asList(members));
        return groupRepository.save(group);
    }

    /**
     * The subjects of the mails the SMTP server received for the address, waiting a while for them
     * to arrive.
     */
    private List<String> subjectsFor(String email, int expected) throws Exception {
        List<String> subjects = new ArrayList<>();
        // Waits at most 20 seconds, checking every 100 ms; on timeout it returns what it has,
        // fewer than expected, and the caller's assertion then fails.
        long deadline = System.currentTimeMillis() + 20000;
        while (subjects.size() < expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            // The list is rebuilt on each pass from every message the server holds; without
            // clearing, the same mail would be counted twice.
            subjects.clear();
            for (MimeMessage message : smtpServer.getReceivedMessages()) {
                // Only the first TO recipient is compared.
                if (message.getRecipients(Message.RecipientType.TO)[0].toString().equals(email)) {
                    // Subject and body are joined by " | ", so a single string lets the assertion
                    // check both.
                    subjects.add(message.getSubject() + " | " + message.getContent());
                }
            }
        }
        return subjects;
    }

    @Test
    void candidateGroupAndAssigneeAreMailedAndGroupManagersInvolved() throws Exception {
        User member = user("member");
        User manager = user("manager");
        User assignee = user("assignee");
        Group team = group("team", group("managers", null, manager), member);
        // candidateGroups resolves ${team} from the start variable, which holds the group id as a
        // string. The two create listeners send the group mail and add the manager, the assignment
        // listener mails the assignee, and allow-send-email marks the task as allowed to send
        // email.
        String key = deployProcess(newKey(), "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"task\"/>"
                + "<userTask id=\"task\" name=\"Approve order\" activiti:candidateGroups=\"${team}\"><extensionElements>"
                + "<activiti:taskListener event=\"create\" expression=\"${taskAssignmentListener.sendGroupNotification(task)}\"/>"
                + "<activiti:taskListener event=\"create\" expression=\"${taskAssignmentListener.involveGroupManager(task)}\"/>"
                + "<activiti:taskListener event=\"assignment\" expression=\"${taskAssignmentListener.sendNotification(task)}\"/>"
                + "<modeler:allow-send-email xmlns:modeler=\"http://welvaren.com/modeler\">true</modeler:allow-send-email>"
                + "</extensionElements></userTask><sequenceFlow id=\"f2\" sourceRef=\"task\" targetRef=\"end\"/><endEvent id=\"end\"/>");

        // A new environment that gets the application's property sources appended; a source with
        // email.enabled=true is then put first, so it overrides any other value of that property.
        StandardEnvironment emailEnabled = new StandardEnvironment();
        for (PropertySource<?> propertySource : environment.getPropertySources()) {
            emailEnabled.getPropertySources().addLast(propertySource);
        }
        emailEnabled.getPropertySources().addFirst(new MapPropertySource("emailEnabled", Collections.singletonMap("email.enabled", "true")));
        emailService.setEnvironment(emailEnabled);
        try {
            String processInstanceId = runtimeService.startProcessInstanceByKey(key, Collections.singletonMap("team", String.valueOf(team.getId()))).getId();
            Task task = taskService.createTaskQuery().processInstanceId(processInstanceId).singleResult();
            // The member gets exactly one mail, and its body holds the task name and a link path
            // ending in the task id.
            assertThat(subjectsFor(member.getEmail(), 1)).singleElement().asString()
                    .startsWith("A task was created for the group team! | ").contains("Approve order", "workflow/#/task/" + task.getId());
            // Only the manager is a participant; the member remains a candidate through the group.
            assertThat(taskService.getIdentityLinksForTask(task.getId()).stream().filter(link -> "participant".equals(link.getType()))
                    .map(IdentityLink::getUserId).collect(Collectors.toList())).containsExactly(String.valueOf(manager.getId()));

            // Setting the assignee fires the assignment listener, which mails the assignee.
            taskService.setAssignee(task.getId(), String.valueOf(assignee.getId()));
            assertThat(subjectsFor(assignee.getEmail(), 1)).singleElement().asString()
                    .startsWith("A task was created for you! | ").contains("Approve order");
        } finally {
            // Restores the shared bean's environment even when an assertion fails, so later tests
            // run with mail as configured.
            emailService.setEnvironment(environment);
        }
    }
}
