package com.welvaren;

import java.util.UUID;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * One application context for all tests, started as the program starts it.
 */
@SpringBootTest(classes = Application.class)
public abstract class AbstractIntegrationTest {

    protected static final String BPMN_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:activiti=\"http://activiti.org/bpmn\""
            + " targetNamespace=\"http://welvaren.com/test\">";

    @Autowired
    protected RepositoryService repositoryService;

    @Autowired
    protected RuntimeService runtimeService;

    @Autowired
    protected TaskService taskService;

    /**
     * Deploys a process with the given key whose body holds the flow elements between a start and an end event.
     */
    protected String deployProcess(String key, String elements) {
        return deployProcess(key, elements, "");
    }

    protected String deployProcess(String key, String elements, String tenantId) {
        String xml = BPMN_HEAD + "<process id=\"" + key + "\" isExecutable=\"true\">" + elements + "</process></definitions>";
        repositoryService.createDeployment().tenantId(tenantId).addString(key + ".bpmn20.xml", xml).deploy();
        return key;
    }

    protected static String newKey() {
        return "p" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * A process of start event, one user task with the given attributes and an end event.
     */
    protected String deployUserTaskProcess(String taskAttributes) {
        return deployProcess(newKey(), "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"task\"/>"
                + "<userTask id=\"task\" name=\"Task\" " + taskAttributes + "/>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"task\" targetRef=\"end\"/><endEvent id=\"end\"/>");
    }
}
