/*
 * Runs smoke tests against the shared context. One test deploys a process with a single user task,
 * completes that task and checks that history records the instance as finished. The other reads
 * the flag of RecordingEngineConfigurer, which is true only if the configurer saw a configuration
 * that already had a data source but no command executor yet.
 */
package com.welvaren;

import static org.assertj.core.api.Assertions.assertThat;

import org.activiti.engine.HistoryService;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ApplicationTest extends AbstractIntegrationTest {

    @Autowired
    private HistoryService historyService;

    @Autowired
    private RecordingEngineConfigurer recordingEngineConfigurer;

    @Test
    void runsAProcessWithAUserTaskToItsEnd() {
        String key = deployUserTaskProcess("");
        ProcessInstance processInstance = runtimeService.startProcessInstanceByKey(key);
        // singleResult works here because the new instance waits at exactly one user task.
        Task task = taskService.createTaskQuery().processInstanceId(processInstance.getId()).singleResult();
        assertThat(task.getName()).isEqualTo("Task");

        taskService.complete(task.getId());

        // Completing the only task lets the instance reach the end event in the same call, so the
        // finished count is already 1.
        assertThat(historyService.createHistoricProcessInstanceQuery().processInstanceId(processInstance.getId())
                .finished().count()).isEqualTo(1);
    }

    @Test
    void callsTheEngineConfigurersBeforeTheEngineIsBuilt() {
        assertThat(recordingEngineConfigurer.configuredBeforeBuild).isTrue();
    }
}
