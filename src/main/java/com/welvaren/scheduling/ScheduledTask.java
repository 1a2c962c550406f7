package com.welvaren.scheduling;

/**
 * A named piece of periodic work, handed to a {@link ScheduledTaskRunner} by the @Scheduled
 * methods of the services.
 */
public interface ScheduledTask {

    /**
     * Name used in log messages.
     */
    String getName();

    void executeTask();

}
