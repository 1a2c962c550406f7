package com.welvaren.scheduling;

/**
 * Runs a scheduled task. The single-schema runner runs it once; the multi-schema runner runs it
 * once per tenant.
 */
public interface ScheduledTaskRunner {

    void runTask(ScheduledTask scheduledTask);

}
