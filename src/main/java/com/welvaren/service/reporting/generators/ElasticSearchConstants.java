/*
 * Index suffixes for the reporting data, which the processors and generators combine with a tenant
 * or user to get actual index names; INDICES gathers all four in one array.
 */
package com.welvaren.service.reporting.generators;

/**
 * Simple constants definition for elastic search indices managed by Activity.
 */
public interface ElasticSearchConstants {
    String INDEX_PROCESS_INSTANCES = "process-instances";
    String INDEX_COMPLETED_TASKS = "completed-tasks";
    String INDEX_PROCESS_INSTANCE_ACTIVITIES = "process-instance-activities";
    String INDEX_VARIABLES = "variables";

    String[] INDICES = new String[] { INDEX_PROCESS_INSTANCES, INDEX_COMPLETED_TASKS, INDEX_PROCESS_INSTANCE_ACTIVITIES, INDEX_VARIABLES };
}
