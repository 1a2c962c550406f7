/*
 * Runs the three jobs of ActivitiEventProcessingService on cron schedules, each handed to
 * ScheduledTaskRunner instead of being called directly. init wraps each service entry point in a
 * named ScheduledTask once injection is done, and each @Scheduled method passes its task to
 * runTask. The bean is created only when event.processing.enabled is true or missing. When the
 * property is false, none of the three schedules run.
 */
package com.welvaren.service.runtime;

import com.welvaren.scheduling.ScheduledTask;
import com.welvaren.scheduling.ScheduledTaskRunner;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(prefix = "event.processing", name = "enabled", matchIfMissing = true)
public class ActivitiEventProcessingServiceSchedulers {

    @Autowired
    protected ActivitiEventProcessingService activitiEventProcessingService;

    @Autowired
    protected ScheduledTaskRunner taskRunner;

    private ScheduledTask executeEventProcessingTask;
    private ScheduledTask expiredEventProcessingTask;
    private ScheduledTask executeActionOnProcessedEventsTask;


    /**
     * The three task objects are built once here and reused on every trigger, so the scheduled
     * methods depend on init having run.
     */
    @PostConstruct
    public void init() {
        executeEventProcessingTask = new ScheduledTask() {
            @Override
            public String getName() {
                // The name under which the task runner receives this job.
                return "event-processing";
            }

            @Override
            public void executeTask() {
                activitiEventProcessingService.executeEventProcessing();
            }
        };

        expiredEventProcessingTask = new ScheduledTask() {
            @Override
            public String getName() {
                return "expired-event-processing";
            }

            @Override
            public void executeTask() {
                activitiEventProcessingService.expiredEventProcessing();
            }
        };

        executeActionOnProcessedEventsTask = new ScheduledTask() {
            @Override
            public String getName() {
                return "action-on-processed-events";
            }

            @Override
            public void executeTask() {
                activitiEventProcessingService.executeActionOnProcessedEvents();
            }
        };
    }

    // Default: at seconds 0 and 30 of every minute
    @Scheduled(cron = "${event.processing.cronExpression: 0/30 * * * * ?}")
    public void executeEventProcessing() {
        // Each cron expression can be set by its property; the text after the colon is used when
        // the property is missing.
        taskRunner.runTask(executeEventProcessingTask);
    }

    // Default: at minutes 0 and 30 of every hour
    @Scheduled(cron = "${event.processing.expired.cronExpression: 0 0/30 * * * ?}")
    public void expiredEventProcessing() {
        // Delegates to expiredEventProcessing, which catches and logs its own exceptions.
        taskRunner.runTask(expiredEventProcessingTask);
    }

    // Default: at minute 25 of every hour
    @Scheduled(cron = "${event.processing.processed.action.cronExpression: 0 25/45 * * * ?}")
    public void executeActionOnProcessedEventsAsync() {
        // Runs the move or delete of processed events chosen by
        // event.processing.processed.events.action.
        taskRunner.runTask(executeActionOnProcessedEventsTask);
    }

}
