/*
 * Builds Elasticsearch filters that narrow reporting queries by a status string, and creates the
 * matching status parameters. A status of ACTIVE in any case adds a missing-field filter and
 * COMPLETE adds an exists-field filter, on duration for tasks and on endTime for process
 * instances, each wrapped in an AND with the incoming filter. Both checks run in turn, but a
 * status can match at most one, so at most one wrapper is added.
 */
package com.welvaren.service.reporting;

import com.welvaren.domain.reporting.Parameter;

import org.elasticsearch.index.query.AndFilterBuilder;
import org.elasticsearch.index.query.BaseFilterBuilder;
import org.elasticsearch.index.query.ExistsFilterBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.MatchAllFilterBuilder;
import org.elasticsearch.index.query.MissingFilterBuilder;

public abstract class BaseReportGenerator implements ReportGenerator {

  public static final String TYPE_REGULAR_REPORT = "report";
  public static final String TYPE_PARAMETRIZED_REPORT = "parametrized-report";

  /**
   * Starts from a match-all filter, so with a null or unknown status the result matches every
   * document.
   */
  public BaseFilterBuilder applyStatusTaskFilter(String status) {
    return applyStatusTaskFilter(new MatchAllFilterBuilder(), status);
  }

  public BaseFilterBuilder applyStatusProcessFilter(String status) {
    return applyStatusProcessFilter(new MatchAllFilterBuilder(), status);
  }

  /**
   * Example: status "complete" passes the active step unchanged, then returns AND(basequery,
   * exists duration).
   */
  public BaseFilterBuilder applyStatusTaskFilter(BaseFilterBuilder basequery, String status) {
    basequery = applyActiveTaskStatusFilter(status, basequery);
    basequery = applyCompletTaskStatusFilter(status, basequery);
    return basequery;
  }

  public BaseFilterBuilder applyStatusProcessFilter(BaseFilterBuilder basequery, String status) {
    basequery = applyActiveProcessStatusFilter(status, basequery);
    basequery = applyCompletProcesseStatusFilter(status, basequery);
    return basequery;
  }

  protected BaseFilterBuilder applyActiveTaskStatusFilter(String status, BaseFilterBuilder basequery) {
    // Null-safe; the comparison is against the enum constant name, so "Active" and "ACTIVE" both
    // match but "running" does not.
    if (status != null && status.toUpperCase().equals(Parameter.Status.ACTIVE.name())) {
      MissingFilterBuilder missingFilter = new MissingFilterBuilder("duration");
      basequery = new AndFilterBuilder(new FilterBuilder[] { basequery, missingFilter });
    }
    return basequery;
  }

  protected BaseFilterBuilder applyCompletTaskStatusFilter(String status, BaseFilterBuilder basequery) {
    if (status != null && status.toUpperCase().equals(Parameter.Status.COMPLETE.name())) {
      ExistsFilterBuilder completeFilter = new ExistsFilterBuilder("duration");
      basequery = new AndFilterBuilder(new FilterBuilder[] { basequery, completeFilter });
    }
    return basequery;
  }

  /**
   * Same pattern as the task filters but on endTime, so an active process is one with no endTime
   * yet.
   */
  protected BaseFilterBuilder applyActiveProcessStatusFilter(String status, BaseFilterBuilder basequery) {
    if (status != null && status.toUpperCase().equals(Parameter.Status.ACTIVE.name())) {
      MissingFilterBuilder missingFilter = new MissingFilterBuilder("endTime");
      basequery = new AndFilterBuilder(new FilterBuilder[] { basequery, missingFilter });
    }
    return basequery;
  }

  protected BaseFilterBuilder applyCompletProcesseStatusFilter(String status, BaseFilterBuilder basequery) {
    if (status != null && status.toUpperCase().equals(Parameter.Status.COMPLETE.name())) {
      ExistsFilterBuilder completeFilter = new ExistsFilterBuilder("endTime");
      basequery = new AndFilterBuilder(new FilterBuilder[] { basequery, completeFilter });
    }
    return basequery;
  }

  protected Parameter createProcessStatusParameter(Object report) {
    // The two factory methods differ only in the third constructor argument; the given value is
    // passed through unchanged, null included.
    return new Parameter("status", null, "REPORTING.PROCESS-STATUS", "status", (report != null) ? report : null);
  }

  protected Parameter createTaskStatusParameter(Object report) {
    return new Parameter("status", null, "REPORTING.TASK-STATUS", "status", (report != null) ? report : null);
  }

}
