/*
 * Shared base for report generators: it turns a status string into Elasticsearch filters and
 * builds the status parameter definition shown with a report. Tasks count as complete once a
 * "duration" field exists, and processes once an "endTime" exists; the active filters require that
 * field to be absent. Each public filter method chains the active and the complete filter, so at
 * most one of them wraps the base query.
 */
package com.welvaren.service.reporting.generators;

import com.welvaren.domain.reporting.Parameter;
import com.welvaren.service.reporting.ReportGenerator;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * Provides generic/common functionality for Report builders.
 */
public abstract class BaseReportGenerator implements ReportGenerator {

    /**
     * Values for getType; the process definition overview generator returns the regular one.
     */
    public static final String TYPE_REGULAR_REPORT = "report";
    public static final String TYPE_PARAMETRIZED_REPORT = "parametrized-report";

    /**
     * Starts from match-all, so the result matches every document unless the status selects a
     * filter.
     */
    public QueryBuilder applyStatusTaskFilter(String checkStatus) {
        return applyStatusTaskFilter(QueryBuilders.matchAllQuery(), checkStatus);
    }

    public QueryBuilder applyStatusProcessFilter(String checkStatus) {
        return applyStatusProcessFilter(QueryBuilders.matchAllQuery(), checkStatus);
    }

    /**
     * Example: "complete" fails the active test and passes the complete test, giving bool(must
     * base, must exists duration); null, "all" or any other text returns basequery unchanged.
     */
    public QueryBuilder applyStatusTaskFilter(QueryBuilder basequery, String checkStatus) {
        basequery = applyActiveTaskStatusFilter(checkStatus, basequery);
        basequery = applyCompletTaskStatusFilter(checkStatus, basequery);

        return basequery;
    }

    /**
     * Same chaining as the task version, testing "endTime" instead of "duration".
     */
    public QueryBuilder applyStatusProcessFilter(QueryBuilder basequery, String checkStatus) {
        basequery = applyActiveProcessStatusFilter(checkStatus, basequery);
        basequery = applyCompletProcesseStatusFilter(checkStatus, basequery);

        return basequery;
    }

    /**
     * Status is compared case-insensitively against the enum names, so "Active" and "ACTIVE" both
     * match.
     */
    protected QueryBuilder applyActiveTaskStatusFilter(String checkStatus, QueryBuilder basequery) {
        if (checkStatus != null && checkStatus.toUpperCase().equals(Parameter.Status.ACTIVE.name())) {
            return QueryBuilders.boolQuery().must(basequery).mustNot(QueryBuilders.existsQuery("duration"));
        }
        return basequery;
    }

    protected QueryBuilder applyCompletTaskStatusFilter(String checkStatus, QueryBuilder basequery) {
        if (checkStatus != null && checkStatus.toUpperCase().equals(Parameter.Status.COMPLETE.name())) {
            return QueryBuilders.boolQuery().must(basequery).must(QueryBuilders.existsQuery("duration"));
        }
        return basequery;
    }

    protected QueryBuilder applyActiveProcessStatusFilter(String checkStatus, QueryBuilder basequery) {
        if (checkStatus != null && checkStatus.toUpperCase().equals(Parameter.Status.ACTIVE.name())) {
            return QueryBuilders.boolQuery().must(basequery).mustNot(QueryBuilders.existsQuery("endTime"));
        }
        return basequery;
    }

    protected QueryBuilder applyCompletProcesseStatusFilter(String checkStatus, QueryBuilder basequery) {
        if (checkStatus != null && checkStatus.toUpperCase().equals(Parameter.Status.COMPLETE.name())) {
            return QueryBuilders.boolQuery().must(basequery).must(QueryBuilders.existsQuery("endTime"));
        }
        return basequery;
    }

    /**
     * Fills the parameter with the caller's default value; the process and task factories differ
     * only in the key argument passed to Parameter.
     */
    protected Parameter createProcessStatusParameter(Object defaultValue) {
        return new Parameter(
            "status",
            null,
            "REPORTING.PROCESS-STATUS",
            "status",
            defaultValue != null ? defaultValue : null
        );
    }

    protected Parameter createTaskStatusParameter(Object defaultValue) {
        return new Parameter(
            "status",
            null,
            "REPORTING.TASK-STATUS",
            "status",
            defaultValue != null ? defaultValue : null
        );
    }
}
