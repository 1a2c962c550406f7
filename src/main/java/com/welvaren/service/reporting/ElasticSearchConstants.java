/*
 * Names the Elasticsearch types used for reporting data and gathers them in MAPPINGS.
 */
package com.welvaren.service.reporting;

public interface ElasticSearchConstants {

  // type names for mapping with ElasticSearch
  String TYPE_PROCESS_INSTANCES = "process-instances";
  String TYPE_COMPLETED_TASKS = "completed-tasks";
  String TYPE_PROCESS_INSTANCE_ACTIVITIES = "process-instance-activities";
  String TYPE_VARIABLES = "variables";

  /**
   * A new type constant is absent from this array unless added to it.
   */
  String[] MAPPINGS = { TYPE_PROCESS_INSTANCES, TYPE_COMPLETED_TASKS, TYPE_PROCESS_INSTANCE_ACTIVITIES, TYPE_VARIABLES };

}
