/*
 * Builds the task overview report from task-completion documents stored in Elasticsearch for one
 * process definition. getParameters describes the input form. generate runs a single
 * aggregation-only search through getExecutionQuery, executeQuery and createBaseQuery, then turns
 * the one SearchResponse into report elements in order: a count pie chart, a duration bar chart, a
 * master-detail statistics table, an assignee pie chart, a date histogram chart and a collapsible
 * histogram table. Each get...Data method reads one named aggregation into a map, and the matching
 * create... method turns that map into a chart or table. The AGGREGATION_* names tie the query to
 * these readers.
 */
package com.welvaren.service.reporting;

import com.welvaren.domain.reporting.MasterDetailTableDataRepresentation;
import com.welvaren.domain.reporting.MultiBarChart;
import com.welvaren.domain.reporting.Parameter;
import com.welvaren.domain.reporting.Parameter.Status;
import com.welvaren.domain.reporting.ParametersDefinition;
import com.welvaren.domain.reporting.PieChartDataRepresentation;
import com.welvaren.domain.reporting.ReportDataRepresentation;
import com.welvaren.domain.reporting.ReportingDataUtil;
import com.welvaren.domain.reporting.SingleBarChartDataRepresentation;
import com.welvaren.domain.reporting.TableDataRepresentation;
import com.welvaren.domain.reporting.TableDataRepresentation.SimpleValueTableDataEntry;
import com.welvaren.domain.reporting.TableDataRepresentation.TableDataEntry;
import com.welvaren.service.api.UserCache;
import com.welvaren.service.api.UserCache.CachedUser;
import com.welvaren.util.ISO8601Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.repository.ProcessDefinition;
import org.apache.commons.lang3.time.FastDateFormat;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.FilteredQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogram;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.elasticsearch.search.aggregations.metrics.stats.extended.ExtendedStats;
import org.elasticsearch.search.aggregations.metrics.stats.extended.ExtendedStatsBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The bean name is the same string as ID, so lookups by bean name and by getID resolve to the same
 * generator.
 */
@Component("report.generator.task.overview")
public class TaskOverviewReportGenerator extends BaseReportGenerator  {

    private static final Logger logger = LoggerFactory.getLogger(TaskOverviewReportGenerator.class);

    public static final String ID = "report.generator.task.overview";

    /**
     * Keys read from the incoming parameter map and written into the parameter definition; the
     * task status uses the literal key "status" instead of a constant.
     */
    public static final String PARAM_PROCESSDEFINITION_ID = "processDefinitionId";
    public static final String PARAM_DATE_RANGE = "dateRange";
    public static final String PARAM_DATE_RANGE_INTERVAL = "dateRangeInterval";

    /**
     * Aggregation names are written into the query in executeQuery and looked up again by name in
     * the readers, so renaming one on only one side makes the reader get null and skip its data.
     */
    private static final String AGGREGATION_ASSIGNEE = "assignee-stats";
    private static final String AGGREGATION_TASK_DURATION = "task-duration-stats";
    private static final String AGGREGATION_TASK_DETAILS = "task-details";
    private static final String AGGREGATION_TASK_DETAILS_ASSIGNEE = "task-details-assignee";
    private static final String AGGREGATION_TASK_HISTOGRAM = "task-histogram";
    /**
     * Reused as the name of the ExtendedStats sub-aggregation under both the per-task buckets and
     * the per-assignee buckets; it is unique within each parent, which is all Elasticsearch
     * requires.
     */
    private static final String AGGREGATION_STATISTICS = "statistics";
    
    /**
     * FastDateFormat instances are immutable and can be shared between threads, so each interval
     * pattern gets one instance that every report generation reuses; byDay and byWeek use the same
     * day pattern.
     */
    protected FastDateFormat dateFormatterIntervalByHour =  FastDateFormat.getInstance("dd/MM/yyyy - HH");
    protected FastDateFormat dateFormatterIntervalByDay =  FastDateFormat.getInstance("dd/MM/yyyy");
    protected FastDateFormat dateFormatterIntervalByWeek =  FastDateFormat.getInstance("dd/MM/yyyy");
    protected FastDateFormat dateFormatterIntervalByMonth =  FastDateFormat.getInstance("MM/yyyy");
    protected FastDateFormat dateFormatterIntervalByYear =  FastDateFormat.getInstance("yyyy");
    
    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String getName() {
        return "Task overview";
    }

    @Override
    public String getTitleKey() {
        // Message key resolved by the client, while getName returns the fixed English label.
        return "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.TITLE";
    }

    @Override
    public String getType() {
        return "report";
    }

    /**
     * Builds the input form in a fixed order: process definition, date range, task status and date
     * interval. Each parameter carries the value already present in parameterValues.
     */
    @Override
    public String getParameters(ObjectMapper objectMapper, Map<String, Object> parameterValues) {
        ParametersDefinition definition = new ParametersDefinition();
        
        definition.getParameters().add(createProcessDefinitionParameter(parameterValues.get(PARAM_PROCESSDEFINITION_ID)));
        definition.getParameters().add(createDateRangeParameter(parameterValues.get(PARAM_DATE_RANGE)));
        // The status value is passed through as found, so a null status produces a status
        // parameter with no value.
        definition.getParameters().add(createTaskStatusParameter(parameterValues.get("status")));
        
        // A missing interval is shown as "byDay", the same default that getDateInterval and
        // stringToInterval fall back to when the report is generated.
        String interval = (String) parameterValues.get(PARAM_DATE_RANGE_INTERVAL);
        if (interval == null) {
            interval = "byDay";
        }
        definition.getParameters().add(createDateIntervalParameter(interval));
        
        // A serialization failure is swallowed, and the caller gets null instead of JSON.
        try {
            return objectMapper.writeValueAsString(definition);
        } catch (JsonProcessingException e) {
            return null;
        }
    }
    
    /**
     * True when no status was chosen or the status equals Status.COMPLETE's name, ignoring case.
     * For example, null and "complete" both give true, and "active" gives false. A non-null status
     * never reaches the null branch of the OR.
     */
    protected boolean isCompletedTasksIncluded(String status) {
        return status == null || (status != null && status.toUpperCase().equals(Status.COMPLETE.name()));
    }
    
    /**
     * The three factory methods pair a parameter key with its label message key and the form field
     * type ("processDefinition", "dateRange", "dateInterval"), and carry the given value
     * unchanged.
     */
    protected Parameter createProcessDefinitionParameter(Object value) {
        return new Parameter(PARAM_PROCESSDEFINITION_ID,
                null,
                "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.PROCESS-DEFINITION",
                "processDefinition", value);
    }
    
    protected Parameter createDateRangeParameter(Object value) {
        return new Parameter(PARAM_DATE_RANGE,
                null,
                "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.DATE-RANGE",
                "dateRange", value);
    }
    
    protected Parameter createDateIntervalParameter(Object value) {
        return new Parameter(PARAM_DATE_RANGE_INTERVAL,
                null,
                "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.DATE-RANGE-INTERVAL",
                "dateInterval", value);
    }


    @Override
    public ReportDataRepresentation generate(ProcessEngine processEngine, Client elasticSearchClient, String indexName, UserCache userCache, ObjectMapper objectMapper, Map<String, Object> parameterMap) {
        String status = (String) parameterMap.get("status");
        ReportDataRepresentation reportData = new ReportDataRepresentation();
        
        // One search feeds every chart and table below, so all elements reflect the same filtered
        // document set.
        SearchResponse searchResponse = getExecutionQuery(elasticSearchClient, indexName, parameterMap);
        // A null response means executeQuery caught an exception; the report is returned with no
        // elements rather than failing.
        if (searchResponse == null) {
            return reportData;
        }
        
        generateTotalTaskCountPieChart(reportData, searchResponse);
        // The duration chart is only added when completed tasks can be in the result, that is for
        // no status or the complete status. The task count chart and tables are built either way.
        if (isCompletedTasksIncluded(status)) {
            generateTaskDurationsChart(reportData, searchResponse);
        }
        generateTaskOverviewTable(reportData, searchResponse, userCache);
        generateTaskCountByAssigneePieChart(reportData, userCache, searchResponse);
        
        // The dates are parsed again here (they were also parsed inside getExecutionQuery),
        // because the histogram chart picks its x-axis type from the range length.
        Date startDate = getStartDate(parameterMap);
        Date endDate = getEndDate(parameterMap);
        generateTaskDateHistogram(reportData, searchResponse, startDate, endDate);
        
        // The interval string chooses the date pattern of the histogram table rows, matching the
        // bucket size the query used.
        String dateInterval = getDateInterval(parameterMap);
        generateTaskDateHistogramTable(reportData, searchResponse, dateInterval);
        
        return reportData;
    }
    
    /**
     * Issues a single search with size 0 and four top-level aggregations, then blocks on
     * execute().get() until the response arrives. Any exception while building or running the
     * query is logged, and null is returned, which generate treats as an empty report.
     */
    protected SearchResponse executeQuery(Client elasticSearchClient, String indexName, String processDefinitionId, Date startDate, Date endDate, String dateInterval, String status) {
        SearchResponse searchResponse = null;

        try {
            // Base query
            SearchRequestBuilder basequery = createBaseQuery(elasticSearchClient, indexName, processDefinitionId, startDate, endDate, status);

            // Add aggregations
            searchResponse = basequery.setSize(0) // As the report is using aggregations only, it should return 0 hits
                    .addAggregation(new TermsBuilder(AGGREGATION_ASSIGNEE).field("assignee")
                            .size(0).order(Terms.Order.count(false)))
                    .addAggregation(new TermsBuilder(AGGREGATION_TASK_DURATION).field("name._exact_name")
                            .size(0).order(Terms.Order.count(false))
                            .subAggregation(new ExtendedStatsBuilder(AGGREGATION_STATISTICS).field("duration")))
                    .addAggregation(new TermsBuilder(AGGREGATION_TASK_DETAILS).field("name._exact_name").size(0)
                            .subAggregation(new TermsBuilder(AGGREGATION_TASK_DETAILS_ASSIGNEE).field("assignee").size(0)
                                    .subAggregation(new ExtendedStatsBuilder(AGGREGATION_STATISTICS).field("duration"))))
                    .addAggregation(new DateHistogramBuilder(AGGREGATION_TASK_HISTOGRAM).field("timeStamp")
                            .interval(stringToInterval(dateInterval)))
                    .execute().get();

        } catch (Exception e) {
            // The stack trace goes to the log only; the caller sees nothing but the null response.
            logger.warn("Could not execute task overview query", e);
        }
        return searchResponse;
    }

    /**
     * Restricts the search to the completed-tasks type and to documents whose processDefinitionId
     * term matches. The filter keeps timeStamp between startDate and endDate, both ends included,
     * and is then passed with the status through applyStatusTaskFilter before being attached to
     * the query.
     */
    protected SearchRequestBuilder createBaseQuery(Client elasticSearchClient, String indexName,
            String processDefinitionId, Date startDate, Date endDate, String status) {
        return elasticSearchClient.prepareSearch(indexName).setTypes("completed-tasks").setQuery(
                new FilteredQueryBuilder(
                        new TermQueryBuilder("processDefinitionId", processDefinitionId),
                        applyStatusTaskFilter(FilterBuilders.rangeFilter("timeStamp").gte(startDate).lte(endDate), status))
                );
    }
    
    /**
     * The table rows come from the histogram buckets in their returned order, kept by the
     * LinkedHashMap that getTaskDateHistogramTableData builds, and each date is formatted with the
     * pattern for dateInterval.
     */
    protected void generateTaskDateHistogramTable(ReportDataRepresentation reportData,
            SearchResponse searchResponse, String dateInterval) {
        Map<String, DateHistogram.Bucket> taskDateHistogramTableData = getTaskDateHistogramTableData(searchResponse);
        TableDataRepresentation taskDateHistogramTable = createTaskDateHistogramTable(taskDateHistogramTableData, dateInterval);
        reportData.addReportDataElement(taskDateHistogramTable);
    }

    /**
     * The bar chart reads the histogram aggregation directly from searchResponse; the start and
     * end dates only choose the x-axis type.
     */
    protected void generateTaskDateHistogram(ReportDataRepresentation reportData,
            SearchResponse searchResponse, Date startDate, Date endDate) {
        getTaskDateHistogramData(searchResponse);
        SingleBarChartDataRepresentation taskDateHistogram = createTaskDateHistogram(searchResponse, startDate, endDate);
        reportData.addReportDataElement(taskDateHistogram);        
    }

    /**
     * Slices come from the per-task duration buckets, so each slice is a task name with its count
     * of duration values.
     */
    protected void generateTotalTaskCountPieChart(ReportDataRepresentation reportData, SearchResponse searchResponse) {
        Map<String, Long> totalTaskCountPieChartData = getTotalTaskCountPieChartData(searchResponse);
        PieChartDataRepresentation totalTaskCountPieChart = createTotalTaskCountPieChart(totalTaskCountPieChartData);
        reportData.addReportDataElement(totalTaskCountPieChart);
    }

    /**
     * Activiti's singleResult returns null when no definition has this id and throws when more
     * than one matches.
     */
    protected ProcessDefinition fetchProcessDefinition(ProcessEngine processEngine, String processDefinitionId) {
        return processEngine.getRepositoryService().createProcessDefinitionQuery().processDefinitionId(processDefinitionId).singleResult();
    }
    
    /**
     * Counts come from the assignee terms aggregation. Display names are resolved through
     * userCache when the chart is built.
     */
    protected void generateTaskCountByAssigneePieChart(ReportDataRepresentation reportData, UserCache userCache, SearchResponse searchResponse) {
        Map<String, Long> taskCountByAssigneePieChartData = getTaskCountByAssigneePieChartData(searchResponse);
        PieChartDataRepresentation taskCountByAssigneePieChart = createTaskCountByAssigneePieChart(taskCountByAssigneePieChartData, userCache);
        reportData.addReportDataElement(taskCountByAssigneePieChart);
    }
    
    /**
     * Each assignee id is looked up in the cache; a cached user is labelled with its full name,
     * and an unknown id is shown as the raw id. Slice order follows the HashMap iteration order of
     * the data map, not the count order.
     */
    protected PieChartDataRepresentation createTaskCountByAssigneePieChart(Map<String, Long> data, UserCache userCache) {
        PieChartDataRepresentation totalCountPieChart = new PieChartDataRepresentation();
        totalCountPieChart.setTitle("Task counts by assignee");
        totalCountPieChart.setTitleKey("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.TASK-COUNT-BY-ASSIGNEE-TITLE");
        
        for (String key : data.keySet()) {
            CachedUser user = userCache.getUser(key);
            totalCountPieChart.add(user != null ? user.getUser().getFullName() : key, data.get(key));
        }
        totalCountPieChart.setDescriptionKey("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.TASK-COUNT-BY-ASSIGNEE-DESCRIPTION");
        return totalCountPieChart;
    }
    
    /**
     * Maps each assignee term to its bucket document count. Documents without an assignee value
     * form no terms bucket and so are not counted here.
     */
    protected Map<String, Long> getTaskCountByAssigneePieChartData(SearchResponse searchResponse) {
        Map<String, Long> reportData = new HashMap<String, Long>();
        Aggregations aggregations = searchResponse.getAggregations();
        Terms terms = aggregations.get(AGGREGATION_ASSIGNEE);
        if (terms != null) {
            for (Terms.Bucket bucket : terms.getBuckets()) {
                reportData.put(bucket.getKey(), bucket.getDocCount());
            }
        }
        return reportData;
    }
    
    /**
     * Adds one slice per task name in the map's iteration order; an empty map yields a titled
     * chart with no slices.
     */
    protected PieChartDataRepresentation createTotalTaskCountPieChart(Map<String, Long> reportData) {
        
        PieChartDataRepresentation pieChart = new PieChartDataRepresentation();
        pieChart.setTitle("Task counts");
        pieChart.setTitleKey("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.TASK-COUNT-TITLE");
        pieChart.setDescriptionKey("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.TASK-COUNT-DESCRIPTION");
        for (String key : reportData.keySet()) {
          pieChart.add(key, reportData.get(key));
        }
        return pieChart;
        
    }

    /**
     * Reads the per-task buckets of task-duration-stats and uses the ExtendedStats count, which is
     * the number of duration values in the bucket. A task with documents but no duration field can
     * therefore show a smaller count than its document count, and a bucket whose stats are null is
     * left out entirely.
     */
    protected Map<String, Long> getTotalTaskCountPieChartData(SearchResponse searchResponse) {
        Map<String, Long> reportData = new HashMap<String, Long>();
        Aggregations aggregations = searchResponse.getAggregations();
        Terms terms = aggregations.get(AGGREGATION_TASK_DURATION);
        if (terms != null) {
            for (Terms.Bucket bucket : terms.getBuckets()) {
                ExtendedStats stats = bucket.getAggregations().get(AGGREGATION_STATISTICS);
                if (stats != null) {
                    reportData.put(bucket.getKey(), stats.getCount());
                }
            }
        }
        return reportData;
    }

    /**
     * Built only when generate decides completed tasks are included, because the statistics are
     * over the duration field.
     */
    protected void generateTaskDurationsChart(ReportDataRepresentation reportData, SearchResponse searchResponse) {
        Map<Integer, ExtendedStats> taskDurationsChartData = getTaskDurationsChartData(searchResponse);
        MultiBarChart taskDurationsChart = createTaskDurationsChart(taskDurationsChartData);
        reportData.addReportDataElement(taskDurationsChart);
    }
    
    /**
     * Keys are 1-based bucket positions in the descending-count order of task-duration-stats, not
     * task names. The index is advanced even when a bucket has no stats, so, for example, a
     * missing second bucket leaves keys 1 and 3, and each key still matches the task's rank.
     */
    protected Map<Integer, ExtendedStats> getTaskDurationsChartData(SearchResponse searchResponse) {
        Map<Integer, ExtendedStats> reportData = new HashMap<Integer, ExtendedStats>();
        Aggregations aggregations = searchResponse.getAggregations();
        Terms terms = aggregations.get(AGGREGATION_TASK_DURATION);
        if (terms != null) {
            int index = 1;
            for (Terms.Bucket bucket : terms.getBuckets()) {
                ExtendedStats stats = bucket.getAggregations().get(AGGREGATION_STATISTICS);
                if (stats != null) {
                    reportData.put(index, stats);
                }
                index++;
            }
        }
        return reportData;
    }
    
    /**
     * Produces three series, averages, minima and maxima. Each series is a list of [position,
     * hours] pairs that share the same position keys. Durations are converted with
     * ReportingDataUtil.convertToHours before charting.
     */
    protected MultiBarChart createTaskDurationsChart(Map<Integer, ExtendedStats> reportData) {
        MultiBarChart durationChart = new MultiBarChart();
        durationChart.setTitle("Task duration");
        durationChart.setTitleKey("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.TASK-DURATIONS-TITLE");
        durationChart.setDescriptionKey("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.TASK-DURATIONS-DESCRIPTION");
        durationChart.setyAxisType("count");
        
        List<List<Object>> averages = new ArrayList<List<Object>>();
        List<List<Object>> minima = new ArrayList<List<Object>>();
        List<List<Object>> maxima = new ArrayList<List<Object>>();
        
        // Each key contributes one point to all three series, so the series always have equal
        // length.
        for (Integer key : reportData.keySet()) {
          ExtendedStats stats = reportData.get(key);
          
          List<Object> avg = new ArrayList<Object>(2);
          avg.add(key);
          avg.add(ReportingDataUtil.convertToHours(stats.getAvg()));
          averages.add(avg);
          
          List<Object> min = new ArrayList<Object>(2);
          min.add(key);
          min.add(ReportingDataUtil.convertToHours(stats.getMin()));
          minima.add(min);
          
          List<Object> max = new ArrayList<Object>(2);
          max.add(key);
          max.add(ReportingDataUtil.convertToHours(stats.getMax()));
          maxima.add(max);
        }
        durationChart.addValue("averages", averages);
        durationChart.addValue("minima", minima);
        durationChart.addValue("maxima", maxima);
        return durationChart;
    }
    
    /**
     * Combines the per-task summary statistics with per-assignee detail tables taken from the same
     * response.
     */
    protected void generateTaskOverviewTable(ReportDataRepresentation reportData, SearchResponse searchResponse, UserCache userCache) {
        Map<String, ExtendedStats> taskOverviewTableData = getTaskOverviewTableData(searchResponse);
        MasterDetailTableDataRepresentation taskOverviewTable = createTaskOverviewTable(taskOverviewTableData, searchResponse, userCache);
        reportData.addReportDataElement(taskOverviewTable);
    }
    
    /**
     * Keyed by task name from task-duration-stats; because this is a HashMap, master rows do not
     * keep the buckets' count order. Buckets without stats are dropped.
     */
    protected Map<String, ExtendedStats> getTaskOverviewTableData(SearchResponse searchResponse) {
        Map<String, ExtendedStats> reportData = new HashMap<String, ExtendedStats>();
        Aggregations aggregations = searchResponse.getAggregations();
        Terms terms = aggregations.get(AGGREGATION_TASK_DURATION);
        if (terms != null) {
            for (Terms.Bucket bucket : terms.getBuckets()) {
                ExtendedStats stats = bucket.getAggregations().get(AGGREGATION_STATISTICS);
                if (stats != null) {
                    reportData.put(bucket.getKey(), stats);
                }
            }
        }
        return reportData;
    }
    
    /**
     * Each master row is a task with its count and duration statistics in hours, followed by a
     * detail table of the same statistics per assignee for that task. Rows and detail tables are
     * added in pairs, so the n-th detail table belongs to the n-th row.
     */
    protected MasterDetailTableDataRepresentation createTaskOverviewTable(Map<String, ExtendedStats> reportData, SearchResponse searchResponse, UserCache userCache) {
        MasterDetailTableDataRepresentation tableData = new MasterDetailTableDataRepresentation();
        tableData.setTitle("Detailed task statistics");
        tableData.setTitleKey("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.DETAILED-TASK-STATS-TITLE");
        tableData.setDescriptionKey("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.DETAILED-TASK-STATS-DESCRIPTION");
        // The row index column numbers the rows in the order they are added, which is the map's
        // iteration order.
        tableData.setShowRowIndex(true);
        
        tableData.setColumnNames(Arrays.asList("Task", "Count", "Sum", "Min duration", "Max duration",
                "Average duration", "Stddev duration"));
        tableData.setColumnNameKeys(Arrays.asList("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.DETAILED-TASK-STATS-TASK",
                "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.COUNT",
                "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.SUM",
                "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.MIN-DURATION",
                "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.MAX-DURATION",
                "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.AVERAGE",
                "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.STDDEV"));
        tableData.setColumnsCentered(Arrays.asList(false, true, true, true, true, true, true));
        
        // Count is shown raw; sum, min, max, average and standard deviation all go through
        // convertToHours, matching the column order set above.
        for (String key : reportData.keySet()) {
            List<TableDataEntry> row = new ArrayList<TableDataEntry>();
            ExtendedStats stats = reportData.get(key);
            
            row.add(new SimpleValueTableDataEntry(key));
            row.add(new SimpleValueTableDataEntry(stats.getCount()));
            row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stats.getSum())));
            row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stats.getMin())));
            row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stats.getMax())));
            row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stats.getAvg())));
            row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stats.getStdDeviation())));
            
            tableData.addRow(row);
            
            // The task-details aggregation is flattened into a task → assignee → stats map on each
            // row; the detail table for this row then keeps only the entry whose key equals the
            // task name.
            Map<String, Map<String, ExtendedStats>> reportDataDetails = getTaskDetailsTableData(searchResponse);
            
            TableDataRepresentation taskDetailsTable = generateTaskDetailsTable(userCache, reportDataDetails, key);
            tableData.addDetailTable(taskDetailsTable);
              
        }
        return tableData;
    }
    
    /**
     * Builds the per-assignee table for one task straight from the Aggregations object, with the
     * same columns and conversions as the map-based overload. It scans every task-details bucket
     * and only expands the bucket whose key equals taskName.
     */
    protected TableDataRepresentation generateTaskDetailsTable(UserCache userCache, Aggregations aggregations, String taskName) {
        TableDataRepresentation tableData = new TableDataRepresentation();
        
        tableData.setColumnNames(Arrays.asList("Assignee", "Count", "Sum", "Min duration", "Max duration",
                "Average duration", "Stddev duration"));
        tableData.setColumnNameKeys(Arrays.asList("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.DETAILED-TASK-STATS-ASSIGNEE",
                "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.COUNT",
                "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.SUM",
                "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.MIN-DURATION",
                "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.MAX-DURATION",
                "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.AVERAGE",
                "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.STDDEV"));
        tableData.setColumnsCentered(Arrays.asList(false, true, true, true, true, true, true));
        
        Terms terms = aggregations.get(AGGREGATION_TASK_DETAILS);
        if (terms != null) {
            for (Terms.Bucket bucket : terms.getBuckets()) {
                // taskName is compared against the bucket key, so the task names in
                // task-duration-stats and task-details must match; both aggregations use the
                // name._exact_name field.
                if (bucket.getKey().equals(taskName)) {
                    Terms assigneeTerms = bucket.getAggregations().get(AGGREGATION_TASK_DETAILS_ASSIGNEE);
                    if (assigneeTerms != null) {
                        for (Terms.Bucket assigneeBucket : assigneeTerms.getBuckets()) {
                            // Every assignee bucket is expected to carry the statistics
                            // sub-aggregation that executeQuery attaches under
                            // task-details-assignee.
                            ExtendedStats assigneeStats = assigneeBucket.getAggregations().get(AGGREGATION_STATISTICS);
                            List<TableDataEntry> row = new ArrayList<TableDataEntry>();
                            
                            // The cell falls back to the raw assignee id when the cache has no
                            // user for it.
                            CachedUser user = userCache.getUser(assigneeBucket.getKey());
                            row.add(new SimpleValueTableDataEntry(user != null ? user.getUser().getFullName() : assigneeBucket.getKey()));
                            row.add(new SimpleValueTableDataEntry(assigneeStats.getCount()));
                            row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(assigneeStats.getSum())));
                            row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(assigneeStats.getMin())));
                            row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(assigneeStats.getMax())));
                            row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(assigneeStats.getAvg())));
                            row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(assigneeStats.getStdDeviation())));
                            
                            tableData.addRow(row);
                            
                        }
                    }
                }
            }
        }
        
        return tableData;
    }
    
    /**
     * Same table as the Aggregations overload, but built from the map that getTaskDetailsTableData
     * produces. When no key matches taskName, the table has headers and no rows.
     */
    protected TableDataRepresentation generateTaskDetailsTable(UserCache userCache, Map<String, Map<String, ExtendedStats>> reportData, String taskName) {
        TableDataRepresentation tableData = new TableDataRepresentation();
        
        tableData.setColumnNames(Arrays.asList("Assignee", "Count", "Sum", "Min duration", "Max duration",
                "Average duration", "Stddev duration"));
        tableData.setColumnNameKeys(Arrays.asList("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.DETAILED-TASK-STATS-ASSIGNEE",
                "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.COUNT",
                "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.SUM",
                "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.MIN-DURATION",
                "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.MAX-DURATION",
                "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.AVERAGE",
                "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.STDDEV"));
        tableData.setColumnsCentered(Arrays.asList(false, true, true, true, true, true, true));
        
        for (String key : reportData.keySet()) {
          
          // Only the entry for taskName is expanded; the loop over all keys has the same effect as
          // a single map lookup.
          if (taskName.equals(key)) {
            Map<String, ExtendedStats> reportDetails = reportData.get(key);
            
            for (String reportDetailKey : reportDetails.keySet()) {
              List<TableDataEntry> row = new ArrayList<TableDataEntry>();
              ExtendedStats assigneeStats = reportDetails.get(reportDetailKey);
              CachedUser user = userCache.getUser(reportDetailKey);
              row.add(new SimpleValueTableDataEntry(user != null ? user.getUser().getFullName() : reportDetailKey));
              row.add(new SimpleValueTableDataEntry(assigneeStats.getCount()));
              row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(assigneeStats.getSum())));
              row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(assigneeStats.getMin())));
              row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(assigneeStats.getMax())));
              row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(assigneeStats.getAvg())));
              row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(assigneeStats.getStdDeviation())));
              
              tableData.addRow(row);
            }
          }
        }
        return tableData;
    }
    
    /**
     * Flattens task-details into task name → assignee id → statistics. A task bucket without the
     * assignee sub-aggregation gets no entry at all, and a task whose assignee sub-aggregation has
     * no buckets gets an empty inner map.
     */
    protected Map<String, Map<String, ExtendedStats>> getTaskDetailsTableData(SearchResponse searchResponse) {
        Map<String, Map<String, ExtendedStats>> reportData = new HashMap<String, Map<String,ExtendedStats>>();
        Aggregations aggregations = searchResponse.getAggregations();
        
        Terms terms = aggregations.get(AGGREGATION_TASK_DETAILS);
        if (terms != null) {
            for (Terms.Bucket bucket : terms.getBuckets()) {
                Terms assigneeTerms = bucket.getAggregations().get(AGGREGATION_TASK_DETAILS_ASSIGNEE);
                if (assigneeTerms != null) {
                    Map<String, ExtendedStats> reportDetail = new HashMap<String, ExtendedStats>();
                    for (Terms.Bucket assigneeBucket : assigneeTerms.getBuckets()) {
                        ExtendedStats assigneeStats = assigneeBucket.getAggregations().get(AGGREGATION_STATISTICS);
                        // Assignee keys are unique within one task bucket, so put never overwrites
                        // an entry here.
                        reportDetail.put(assigneeBucket.getKey(), assigneeStats);
                    }
                    reportData.put(bucket.getKey(), reportDetail);
                }
            }
        }
        
        return reportData;
        
    }
    
    /**
     * Plots the document count of each histogram bucket against the bucket's start date. The
     * bucket size comes from the interval chosen in the query, while the x-axis type here is
     * derived from the length of the date range.
     */
    protected SingleBarChartDataRepresentation createTaskDateHistogram(SearchResponse searchResponse, Date startDate,
            Date endDate) {
        
        SingleBarChartDataRepresentation histogramBartChart = new SingleBarChartDataRepresentation();
        histogramBartChart.setTitle("Number of tasks divided by date interval");
        histogramBartChart.setTitleKey("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.TASK-HISTOGRAM-TITLE");
        histogramBartChart.setyAxisType("count");
        
        // For example, a 90-day range is 7,776,000,000 ms, which is above the 32-day limit and
        // below the 450-day limit, so the interval is MONTH and the axis type becomes date_month.
        // A 10-day range stays at DAY and keeps date_day.
        DateHistogram.Interval interval = determineDateInterval(startDate, endDate);
        histogramBartChart.setxAxisType("date_day");
        
        if (DateHistogram.Interval.MONTH.equals(interval)) {
            histogramBartChart.setxAxisType("date_month");
        } else if (DateHistogram.Interval.YEAR.equals(interval)) {
            histogramBartChart.setxAxisType("date_year");
        }
        
        Aggregations aggregations = searchResponse.getAggregations();
        DateHistogram dateHistogram = aggregations.get(AGGREGATION_TASK_HISTOGRAM);
        if (dateHistogram != null) {
            // A missing histogram aggregation leaves a titled chart with no bars.
            for (DateHistogram.Bucket bucket : dateHistogram.getBuckets()) {
                histogramBartChart.add(bucket.getKeyAsDate().toDate(), bucket.getDocCount());
            }
        }
        
        return histogramBartChart;
          
    }
    
    /**
     * Keyed by bucket key into a HashMap, so the returned map does not keep bucket order.
     */
    protected Map<String, DateHistogram.Bucket> getTaskDateHistogramData(SearchResponse searchResponse) {
        Map<String, DateHistogram.Bucket> data = new HashMap<String, DateHistogram.Bucket>();
        Aggregations aggregations = searchResponse.getAggregations();
        DateHistogram dateHistogram = aggregations.get(AGGREGATION_TASK_HISTOGRAM);
        if (dateHistogram != null) {
            for (DateHistogram.Bucket bucket : dateHistogram.getBuckets()) {
                data.put(bucket.getKey(), bucket);
            }
        }
        return data;
    }
    
    /**
     * The table starts collapsed and can be expanded; each row holds the formatted bucket date and
     * its document count.
     */
    protected TableDataRepresentation createTaskDateHistogramTable(Map<String, DateHistogram.Bucket> reportData, String dateInterval) {
        TableDataRepresentation tableData = new TableDataRepresentation();
        tableData.setCollapsed(true);
        tableData.setCollapseable(true);
        tableData.setCollapsedTitleKey("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.TASK-HISTOGRAM-TABLE");
        
        tableData.setColumnNames(Arrays.asList("Date", "Count"));
        tableData.setColumnNameKeys(Arrays.asList("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.TASK-HISTOGRAM-TABLE-DATE", "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.COUNT"));
        tableData.setColumnsCentered(Arrays.asList(false, false));
        
        // Rows follow the histogram's bucket order, oldest first.
        for (String key : reportData.keySet()) {
            List<TableDataEntry> row = new ArrayList<TableDataEntry>();
            // An interval string outside the five known values gives no formatter, and the row
            // then falls back to Date.toString of the bucket start.
            FastDateFormat formatter = getFormatterType(dateInterval);
            DateHistogram.Bucket bucket = reportData.get(key);
            
            if (formatter != null) {
                row.add(new SimpleValueTableDataEntry(formatter.format(bucket.getKeyAsDate().toDate())));
            } else {
                row.add(new SimpleValueTableDataEntry(bucket.getKeyAsDate().toDate().toString()));
            }
            
            // The document count is the number of tasks whose timeStamp falls inside this bucket.
            row.add(new SimpleValueTableDataEntry(bucket.getDocCount()));
            
            tableData.addRow(row);
        }
        return tableData;
    }
    
    /**
     * Maps the five interval strings to their date patterns and returns null for anything else.
     * dateInterval must not be null; getDateInterval supplies "byDay" when the parameter is
     * absent.
     */
    protected FastDateFormat getFormatterType(String dateInterval) {
        FastDateFormat formatter = null;
        if (dateInterval.equals("byHour")) {
            formatter = dateFormatterIntervalByHour;
        } else if (dateInterval.equals("byDay")) {
            formatter = dateFormatterIntervalByDay;
        } else if (dateInterval.equals("byWeek")) {
            formatter = dateFormatterIntervalByWeek;
        } else if (dateInterval.equals("byMonth")) {
            formatter = dateFormatterIntervalByMonth;
        } else if (dateInterval.equals("byYear")) {
            formatter = dateFormatterIntervalByYear;
        }
        return formatter;
    }
    
    /**
     * A LinkedHashMap keeps the buckets in the order Elasticsearch returned them, which is what
     * gives the table rows their chronological order.
     */
    protected Map<String, DateHistogram.Bucket> getTaskDateHistogramTableData(SearchResponse searchResponse) {
        Map<String, DateHistogram.Bucket> reportData = new LinkedHashMap<String, DateHistogram.Bucket>();
        Aggregations aggregations = searchResponse.getAggregations();
        DateHistogram dateHistogram = aggregations.get(AGGREGATION_TASK_HISTOGRAM);
        if (dateHistogram != null) {
            for (DateHistogram.Bucket bucket : dateHistogram.getBuckets()) {
                reportData.put(bucket.getKey(), bucket);
            }
        }
        return reportData;
    }
    
    /**
     * Accepts the same five strings as getFormatterType. Any other non-null value falls back to
     * DAY, so the query still runs with daily buckets, but the table rows are then printed with
     * Date.toString because no formatter matches.
     */
    protected DateHistogram.Interval stringToInterval(String s) {
        if (s.equals("byHour")) {
            return DateHistogram.Interval.HOUR;
        } else if (s.equals("byDay")) {
            return DateHistogram.Interval.DAY;
        } else if (s.equals("byWeek")) {
            return DateHistogram.Interval.WEEK;
        } else if (s.equals("byMonth")) {
            return DateHistogram.Interval.MONTH;
        } else if (s.equals("byYear")) {
            return DateHistogram.Interval.YEAR;
        }
        return DateHistogram.Interval.DAY;
    }
    
    /**
     * Determines the type of DateHistogram Interval needed
     * from the length of the searched date range.
     * 
     * Default is set to DAY. If the date difference is bigger than
     * 32 days, it will switch to MONTH. If it is greater than 450
     * days, it will switch to YEAR.
     */
    protected DateHistogram.Interval determineDateInterval(Date startDate, Date endDate) {
        // The difference is taken in milliseconds between the already-normalized start and end
        // dates, so a single selected day spans just under 24 hours and stays at DAY.
        long dateDifference = endDate.getTime() - startDate.getTime();
        DateHistogram.Interval dateInterval = DateHistogram.Interval.DAY;
        
        // 32 days
        if (dateDifference > 2764800000L) {
            // 450 days
            if (dateDifference > 38880000000L) {
                dateInterval = DateHistogram.Interval.YEAR;
            } else {
                dateInterval = DateHistogram.Interval.MONTH;
            }
        }
        return dateInterval;
    }
    
    /**
     * Status is passed on as found in the map; a missing interval becomes "byDay", the form's
     * default.
     */
    protected SearchResponse getExecutionQuery(Client elasticSearchClient, String indexName, Map<String, Object> parameterMap) {
        // Collects the query inputs from the map; the process definition id is passed on as found,
        // even when it is absent.
        String status = (String) parameterMap.get("status");
        String processDefinitionId = (String) parameterMap.get(PARAM_PROCESSDEFINITION_ID);
        Date startDate = getStartDate(parameterMap);
        Date endDate = getEndDate(parameterMap);
        String dateInterval = getDateInterval(parameterMap);
        return executeQuery(elasticSearchClient, indexName, processDefinitionId, startDate, endDate, dateInterval, status);
    }
    
    /**
     * The range end is parsed from the dateRange map's endDate string and passed through
     * ReportingDataUtil.getEndOfDay before use. The dateRange entry must be present, or the lookup
     * on it fails.
     */
    protected Date getEndDate(Map<String, Object> parameterMap) {
        @SuppressWarnings("unchecked")
        Map<String, String> dateRange = (Map<String, String>) parameterMap.get(PARAM_DATE_RANGE);
        Date endDate = ISO8601Utils.parse(dateRange.get("endDate"));
        return ReportingDataUtil.getEndOfDay(endDate);
    }
    
    /**
     * Like getEndDate, but reads startDate and normalizes it with ReportingDataUtil.getStartOfDay.
     * Together the two give the inclusive bounds of the timeStamp range filter.
     */
    protected Date getStartDate(Map<String, Object> parameterMap) {
        @SuppressWarnings("unchecked")
        Map<String, String> dateRange = (Map<String, String>) parameterMap.get(PARAM_DATE_RANGE);
        Date startDate = ISO8601Utils.parse(dateRange.get("startDate"));
        return ReportingDataUtil.getStartOfDay(startDate);
    }
    
    /**
     * Never returns null, so the callers that compare interval strings with equals can rely on a
     * value.
     */
    protected String getDateInterval(Map<String, Object> parameterMap) {
        String dateInterval = (String) parameterMap.get(PARAM_DATE_RANGE_INTERVAL);
        return dateInterval != null ? dateInterval : "byDay";
    }
    
}
