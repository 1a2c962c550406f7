package com.welvaren.scheduling;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Runs the task once on the calling thread. A failure is logged and not rethrown, so one failed
 * run does not stop the schedule.
 */
@Component
public class DefaultScheduledTaskRunner implements ScheduledTaskRunner {

    private static final Logger logger = LoggerFactory.getLogger(DefaultScheduledTaskRunner.class);

    @Override
    public void runTask(ScheduledTask scheduledTask) {
        try {
            scheduledTask.executeTask();
        } catch (Exception e) {
            logger.error("failed to execute scheduled task '" + scheduledTask.getName() + "'", e);
        }
    }
}
