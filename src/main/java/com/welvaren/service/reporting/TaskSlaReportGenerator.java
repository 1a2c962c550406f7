/*
 * Builds a task service-level report from completed-task documents in Elasticsearch: one pie chart
 * of tasks finished within versus past an SLA duration, and one table counting the late tasks per
 * assignee. generate reads the request parameters through getExecutionQuery, which hands them to
 * executeQuery. executeQuery adds an aggregation-only search over the filter from createBaseQuery.
 * Both the pie chart and the assignee table are built from that one response, so the query runs
 * once per report. getParameters describes the four inputs as JSON, with the task choice depending
 * on the chosen process definition.
 */
package com.welvaren.service.reporting;

import com.welvaren.domain.reporting.Parameter;
import com.welvaren.domain.reporting.ParametersDefinition;
import com.welvaren.domain.reporting.PieChartDataRepresentation;
import com.welvaren.domain.reporting.ReportDataRepresentation;
import com.welvaren.domain.reporting.ReportingDataUtil;
import com.welvaren.domain.reporting.TableDataRepresentation;
import com.welvaren.service.api.UserCache;
import com.welvaren.util.ISO8601Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.FilteredQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.range.Range;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component under ID, so the generator can be looked up by that bean name.
 */
@Component(TaskSlaReportGenerator.ID)
public class TaskSlaReportGenerator extends BaseReportGenerator {

    private static final Logger logger = LoggerFactory.getLogger(TaskSlaReportGenerator.class);
    public static final String ID = "report.generator.task.sla";

    /**
     * The keys below are shared by getParameters and the parameter map that generate receives, so
     * a key renamed in one place must change in both.
     */
    public static final String PARAM_PROCESSDEFINITION_ID = "processDefinitionId";
    public static final String PARAM_TASK = "taskName";

    /**
     * The value under dateRange is read as a map with "startDate" and "endDate" ISO 8601 strings,
     * and duration is read as a Number of seconds.
     */
    public static final String PARAM_DATE_RANGE = "dateRange";
    public static final String PARAM_DURATION = "duration";

    /**
     * Names given to the aggregations in executeQuery and used again to find them in the response.
     * Both sides must use the same string, or the lookups return null and the report comes out
     * empty.
     */
    private static final String AGGREGATION_DURATION_RANGE = "durationRanges";
    private static final String AGGREGATION_ASSIGNEES = "assignees";

    public TaskSlaReportGenerator() {}

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String getTitleKey() {
        return "REPORTING.DEFAULT-REPORTS.TASK-SLA.TITLE";
    }
    
    @Override
    public String getName() {
        return "Task service level agreement";
    }

    public String getType() {
        return "report";
    }


    /**
     * Sends each parameter back with the value already found in parameterValues under its key; a
     * key that is absent gives a null value. The four parameters are added in a fixed order:
     * process definition, task, date range and duration.
     */
    public String getParameters(ObjectMapper objectMapper, Map<String, Object> parameterValues) {
        ParametersDefinition parameters = new ParametersDefinition();

        parameters.getParameters().add(createProcessDefinitionParameter(parameterValues.get(PARAM_PROCESSDEFINITION_ID)));
        parameters.getParameters().add(createTaskParameter(parameterValues.get(PARAM_TASK)));

        parameters.getParameters().add(createDateRangeParameter(parameterValues.get(PARAM_DATE_RANGE)));
        parameters.getParameters().add(createDurationParameter(parameterValues.get(PARAM_DURATION)));
        try {
            return objectMapper.writeValueAsString(parameters);
        } catch (JsonProcessingException e) {
            // A serialization failure is swallowed here, and the caller gets null instead of JSON.
            return null;
        }
    }

    protected Parameter createProcessDefinitionParameter(Object value) {
        return new Parameter(PARAM_PROCESSDEFINITION_ID, null,
                "REPORTING.DEFAULT-REPORTS.TASK-SLA.PROCESS-DEFINITION", "processDefinition", value);
    }

    protected Parameter createTaskParameter(Object value) {
    	Parameter parameter = new Parameter(PARAM_TASK, null,
                "REPORTING.DEFAULT-REPORTS.TASK-SLA.TASK", "task", value);
    	// Marks the task list as driven by the selected process definition, since task names are
    	// only meaningful within one definition.
    	parameter.setDependsOn(PARAM_PROCESSDEFINITION_ID);
    	return parameter;
    }

    protected Parameter createDateRangeParameter(Object value) {
        return new Parameter(PARAM_DATE_RANGE, null, "REPORTING.DEFAULT-REPORTS.TASK-SLA.DATE-RANGE", "dateRange", value);
    }

    protected Parameter createDurationParameter(Object value) {
        return new Parameter(PARAM_DURATION, null, "REPORTING.DEFAULT-REPORTS.TASK-SLA.SLA-DURATION", "duration", value);
    }

    /**
     * The process engine and object mapper are not used while building the data. If the query
     * fails, the report is returned with no elements.
     */
    public ReportDataRepresentation generate(ProcessEngine processEngine,
                                             Client elasticSearchClient,
                                             String indexName,
                                             UserCache userCache,
                                             ObjectMapper objectMapper,
                                             Map<String, Object> parameterMap) {

        ReportDataRepresentation reportData = new ReportDataRepresentation();

        // A null response means executeQuery caught an exception and logged it.
        SearchResponse searchResponse = getExecutionQuery(elasticSearchClient, indexName, parameterMap);
        if (searchResponse != null) {
            generatePieChart(reportData, searchResponse);
            generateAssigneeTable(reportData, searchResponse, userCache);
        }
        return reportData;
    }

    protected SearchResponse executeQuery(Client elasticSearchClient,
                                          String indexName,
                                          String processDefinitionId,
                                          String taskName,
                                          Date startDate,
                                          Date endDate,
                                          Number slaDuration,
                                          String status) {
        
        SearchResponse searchResponse = null;

        // SLA duration is given in seconds, task durations are stored in milliseconds
        long duration = slaDuration.longValue() * 1000l;
        // Two buckets share one boundary of duration + 1 ms. For a 60 s SLA, duration is 60000, so
        // "ok" runs from 0 to 60001 and "not-ok" starts at 60001. A task taking exactly 60000 ms
        // therefore lies below the boundary.
        LongRangeBuilder durationRangeBuilder = new LongRangeBuilder(AGGREGATION_DURATION_RANGE);
        
        durationRangeBuilder.addUnboundedLongFrom("not-ok", duration + 1l);
        durationRangeBuilder.addLongRange("ok", 0l, duration + 1l);
        durationRangeBuilder.field("duration");
        
        // Each duration bucket carries its own assignee terms, ordered by descending document
        // count. getAssigneeTableData reads them only from the "not-ok" bucket.
        durationRangeBuilder.subAggregation(new TermsBuilder(AGGREGATION_ASSIGNEES)
            .field("assignee")
            .order(Terms.Order.count(false)));

        // Blocks on get() until the search completes. Any exception while building or running the
        // search is logged, and null is returned instead.
        try {
            SearchRequestBuilder basequery = createBaseQuery(elasticSearchClient, indexName, processDefinitionId, taskName, startDate, endDate, status);
            // A size of 0 returns no hits, only the aggregation buckets, which are all the report
            // reads.
            searchResponse = basequery
                    .setSize(0)
                    .addAggregation(durationRangeBuilder)
                    .execute()
                    .get();
        } catch (Exception e) {
        	logger.warn("Could not execute task sla query", e);
        }
        return searchResponse;
    }

    /**
     * Matches documents of type "completed-tasks" that have an exact process definition id and an
     * exact task name (through the "_exact_name" subfield). The filter also keeps only documents
     * whose timeStamp lies between the start of startDate's day and the end of endDate's day, both
     * ends included.
     */
    protected SearchRequestBuilder createBaseQuery(Client elasticSearchClient,
                                                  String indexName,
                                                  String processDefinitionId,
                                                  String taskName,
                                                  Date startDate,
                                                  Date endDate,
                                                  String status) {

        SearchRequestBuilder baseQuery = elasticSearchClient.prepareSearch(indexName)
            .setTypes("completed-tasks")
            .setQuery(
                new FilteredQueryBuilder(
                    new BoolQueryBuilder()
                            .must(
                                new TermQueryBuilder("processDefinitionId", processDefinitionId)
                            )
                            .must(
                                new TermQueryBuilder("name._exact_name", taskName)
                            ),
                FilterBuilders.rangeFilter("timeStamp")
                    .gte(ReportingDataUtil.getStartOfDay(startDate))
                    .lte(ReportingDataUtil.getEndOfDay(endDate))
                    )
            );

        return baseQuery;
    }
    
	/**
	 * Turns the raw parameter map into typed query arguments. Each value is cast directly, so a
	 * value of the wrong type throws ClassCastException here. That throw happens outside the try
	 * in executeQuery.
	 */
	protected SearchResponse getExecutionQuery(Client elasticSearchClient, String indexName, Map<String, Object> parameterMap) {
      
        String status = (String) parameterMap.get("status");

        String processDefinitionId = (String) parameterMap.get(PARAM_PROCESSDEFINITION_ID);
        String taskName = (String) parameterMap.get(PARAM_TASK);

        // Both dates require the dateRange entry to be a map. They are already moved to day
        // boundaries before reaching createBaseQuery.
        Date startDate = getStartDate(parameterMap);
        Date endDate = getEndDate(parameterMap);

        // When no duration is supplied, this is null and executeQuery throws on longValue() before
        // its try block.
        Number duration = (Number) parameterMap.get(PARAM_DURATION);

        return executeQuery(elasticSearchClient, indexName, processDefinitionId, taskName, startDate, endDate, duration, status);
    }

    /**
     * Adds the OK/Not OK pie chart to the report. It is added before the assignee table, so it
     * comes first among the report's elements.
     */
    protected void generatePieChart(ReportDataRepresentation reportData, SearchResponse searchResponse) {
        Map<String, Long> pieChartData = getPieChartData(searchResponse);
        PieChartDataRepresentation pieChart = createPieChart(pieChartData);
        reportData.addReportDataElement(pieChart);
    }

    /**
     * Each bucket key is turned into a display label. Only "not-ok" is labelled "Not OK", and
     * every other key, including "ok", becomes "OK". Slices are added in the key order of the map
     * passed in.
     */
    protected PieChartDataRepresentation createPieChart(Map<String, Long> reportData) {
        PieChartDataRepresentation chart = new PieChartDataRepresentation();
        chart.setTitle("Service Level Agreement OK vs Not OK");
        chart.setTitleKey("REPORTING.DEFAULT-REPORTS.TASK-SLA.SLA-NOT-OK");
        chart.setCustomColors(Arrays.asList("#07991c", "#f60019"));
        for (String key : reportData.keySet()) {
            if (key.equals("not-ok")) {
                chart.add("Not OK", reportData.get(key));
            } else {
                chart.add("OK", reportData.get(key));
            }
        }

        return chart;
    }
    
    /**
     * Copies each duration bucket's document count under its key, for example {"ok"=12,
     * "not-ok"=3}. The map is empty when the range aggregation is missing from the response.
     */
    protected Map<String, Long> getPieChartData(SearchResponse searchResponse) {
        Map<String, Long> reportData = new HashMap<>();

        Aggregations aggregations = searchResponse.getAggregations();

		Range range = aggregations.get(AGGREGATION_DURATION_RANGE);
		if (range != null) {
			for (Range.Bucket bucket : range.getBuckets()) {
				reportData.put(bucket.getKey(), bucket.getDocCount());
			}
		}

        return reportData;
    }

    /**
     * Builds the table from the same response used for the pie chart and adds it as the next
     * report element.
     */
    protected void generateAssigneeTable(ReportDataRepresentation reportData,
                                      SearchResponse searchResponse,
                                      UserCache userCache) {

        Map<String, Long> assigneeTableData = getAssigneeTableData(searchResponse);
        TableDataRepresentation assigneeTable = createAssigneeTable(assigneeTableData, userCache);
        reportData.addReportDataElement(assigneeTable);
    }

    /**
     * Each map entry becomes one two-column row: the display name, then the count of tasks past
     * the SLA. An empty map gives a table with headers only.
     */
    protected TableDataRepresentation createAssigneeTable(Map<String, Long> reportData,
                                                       UserCache userCache) {

        TableDataRepresentation tableData = new TableDataRepresentation();

        // Use English as default text and translation key as well
        tableData.setTitle("Assignees that did not completed task within SLA boundaries");
        tableData.setTitleKey("REPORTING.DEFAULT-REPORTS.TASK-SLA.ASSIGNEE-TABLE");

        tableData.setColumnNames(Arrays.asList("Assignee", "Count"));
        tableData.setColumnNameKeys(Arrays.asList("REPORTING.DEFAULT-REPORTS.TASK-SLA.ASSIGNEE",
                "REPORTING.DEFAULT-REPORTS.TASK-SLA.COUNT"));
        tableData.setColumnsCentered(Arrays.asList(Boolean.FALSE, Boolean.FALSE));

        for (String userName : reportData.keySet()) {
            List<TableDataRepresentation.TableDataEntry> row = new ArrayList<>(2);

            // Shows the user's full name when the cache knows the assignee and falls back to the
            // raw assignee value otherwise. For example, an assignee missing from the cache
            // appears exactly as stored in the index.
            UserCache.CachedUser user = userCache.getUser(userName);
            row.add(new TableDataRepresentation.SimpleValueTableDataEntry(user != null ? user.getUser().getFullName() : userName));
            row.add(new TableDataRepresentation.SimpleValueTableDataEntry(reportData.get(userName)));

            tableData.addRow(row);
        }

        return tableData;
    }

    /**
     * Maps assignee to the number of tasks that ran past the SLA. The HashMap does not keep the
     * descending count order returned by the query.
     */
    protected Map<String, Long> getAssigneeTableData(SearchResponse searchResponse) {
        Map<String, Long> reportData = new HashMap<>();

        Range range = searchResponse.getAggregations().get(AGGREGATION_DURATION_RANGE);
        if (range != null) {
            for (Range.Bucket bucket : range.getBuckets()) {
                // Only the "not-ok" bucket's nested terms are read; the "ok" bucket's assignee
                // counts are ignored. Documents with no assignee value give no terms bucket, so
                // they never appear in the table.
                if (bucket.getKey().equals("not-ok")) {
            		Terms terms = bucket.getAggregations().get(AGGREGATION_ASSIGNEES);
            		if (terms != null) {
            			for (Terms.Bucket termBucket : terms.getBuckets()) {
            				reportData.put(termBucket.getKey(), termBucket.getDocCount());
            			}
            		}
                }
            }
        }

        return reportData;
    }

	/**
	 * Reads dateRange.endDate as an ISO 8601 string and moves it to the end of that day, so the
	 * whole last day is included.
	 */
	@SuppressWarnings("unchecked")
	protected Date getEndDate(Map<String, Object> parameterMap) {
		Map<String, String> dateRange = (Map<String, String>) parameterMap.get(PARAM_DATE_RANGE);
		Date endDate = ISO8601Utils.parse(dateRange.get("endDate"));
		return ReportingDataUtil.getEndOfDay(endDate);
	}

	/**
	 * Reads dateRange.startDate and moves it to the start of that day. Together with getEndDate
	 * this makes the range cover whole days.
	 */
	@SuppressWarnings("unchecked")
	protected Date getStartDate(Map<String, Object> parameterMap) {
		Map<String, String> dateRange = (Map<String, String>) parameterMap.get(PARAM_DATE_RANGE);
		Date startDate = ISO8601Utils.parse(dateRange.get("startDate"));
		return ReportingDataUtil.getStartOfDay(startDate);
	}

}
