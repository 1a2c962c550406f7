/*
 * Builds the task overview report from one Elasticsearch search over the current user's
 * completed-tasks index. getParameters serializes the report's form to JSON, while generate reads
 * the process definition id, date range, interval and status from the parameter map, runs a single
 * query with four aggregations, and feeds the same SearchResponse to every builder. Most builders
 * pair a get…Data extractor, which turns one aggregation into a map, with a create… method, which
 * turns that map into a chart or table appended to the report. The date range and interval are
 * parsed once for the query and again for the histogram chart and table.
 */
package com.welvaren.service.reporting.generators;

import com.welvaren.domain.idm.User;
import com.welvaren.domain.reporting.MasterDetailTableDataRepresentation;
import com.welvaren.domain.reporting.MultiBarChart;
import com.welvaren.domain.reporting.Parameter;
import com.welvaren.domain.reporting.ParametersDefinition;
import com.welvaren.domain.reporting.PieChartDataRepresentation;
import com.welvaren.domain.reporting.ReportDataRepresentation;
import com.welvaren.domain.reporting.ReportingDataUtil;
import com.welvaren.domain.reporting.SingleBarChartDataRepresentation;
import com.welvaren.domain.reporting.TableDataRepresentation;
import com.welvaren.domain.reporting.TableDataRepresentation.SimpleValueTableDataEntry;
import com.welvaren.domain.reporting.TableDataRepresentation.TableDataEntry;
import com.welvaren.service.api.ReportingIndexManager;
import com.welvaren.service.api.UserCache;
import com.welvaren.service.api.UserCache.CachedUser;
import com.welvaren.service.reporting.searchClient.AnalyticsClient;
import com.welvaren.util.ISO8601Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.repository.ProcessDefinition;
import org.apache.commons.lang3.time.FastDateFormat;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.histogram.ParsedDateHistogram;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.ExtendedStats;
import org.elasticsearch.search.aggregations.metrics.ExtendedStatsAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean named by ID, the same string getID returns, so the bean and the
 * generator id stay in step.
 */
@Component(TaskOverviewReportGenerator.ID)
public class TaskOverviewReportGenerator extends BaseReportGenerator {
    private static final Logger logger = LoggerFactory.getLogger(TaskOverviewReportGenerator.class);
    public static final String ID = "report.generator.task.overview";
    /**
     * Parameter keys; getParameters, generate and getExecutionQuery read the map with the same
     * strings written as literals, so these values must stay equal to those literals.
     */
    public static final String PARAM_PROCESSDEFINITION_ID = "processDefinitionId";
    public static final String PARAM_DATE_RANGE = "dateRange";
    public static final String PARAM_DATE_RANGE_INTERVAL = "dateRangeInterval";
    /**
     * Aggregation names used when building the request and when reading the response; the methods
     * below spell them out as literals, so renaming one means changing every literal that matches
     * it, on both the request and the response side.
     */
    private static final String AGGREGATION_ASSIGNEE = "assignee-stats";
    private static final String AGGREGATION_TASK_DURATION = "task-duration-stats";
    private static final String AGGREGATION_TASK_DETAILS = "task-details";
    private static final String AGGREGATION_TASK_DETAILS_ASSIGNEE = "task-details-assignee";
    private static final String AGGREGATION_TASK_HISTOGRAM = "task-histogram";
    private static final String AGGREGATION_STATISTICS = "statistics";
    /**
     * FastDateFormat instances are immutable and thread-safe, so one set per generator can serve
     * concurrent reports; getInstance with only a pattern formats in the JVM default time zone and
     * locale. getFormatterType picks one by interval name.
     */
    protected FastDateFormat dateFormatterIntervalByHour = FastDateFormat.getInstance("dd/MM/yyyy - HH");
    protected FastDateFormat dateFormatterIntervalByDay = FastDateFormat.getInstance("dd/MM/yyyy");
    /**
     * Weeks share the day pattern, so a weekly bucket is labelled by the calendar date of its
     * start.
     */
    protected FastDateFormat dateFormatterIntervalByWeek = FastDateFormat.getInstance("dd/MM/yyyy");
    protected FastDateFormat dateFormatterIntervalByMonth = FastDateFormat.getInstance("MM/yyyy");
    protected FastDateFormat dateFormatterIntervalByYear = FastDateFormat.getInstance("yyyy");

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
        return "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.TITLE";
    }

    @Override
    public String getType() {
        return "report";
    }

    /**
     * Describes the form sent to the client: four parameters, each carrying the value already
     * chosen, if any. The interval falls back to "byDay" so the form opens on a day interval,
     * matching getDateInterval. A serialization failure returns null instead of throwing, so
     * callers must handle a null string.
     */
    @Override
    public String getParameters(ObjectMapper objectMapper, Map<String, Object> parameterValues) {
        ParametersDefinition parametersDefinition = new ParametersDefinition();
        parametersDefinition.getParameters().add(this.createProcessDefinitionParameter(parameterValues.get("processDefinitionId")));
        parametersDefinition.getParameters().add(this.createDateRangeParameter(parameterValues.get("dateRange")));
        parametersDefinition.getParameters().add(this.createTaskStatusParameter(parameterValues.get("status")));
        // A non-String value under this key throws ClassCastException here.
        String interval = (String)parameterValues.get("dateRangeInterval");
        parametersDefinition.getParameters().add(this.createDateIntervalParameter(interval != null ? interval : "byDay"));

        try {
            return objectMapper.writeValueAsString(parametersDefinition);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /**
     * True when no status is given or when the status equals COMPLETE ignoring case: "complete"
     * and "Complete" both pass, while any other value, such as "active", fails. The null test
     * comes first, so toUpperCase is never called on null.
     */
    protected boolean isCompletedTasksIncluded(String status) {
        return status == null || status != null && status.toUpperCase().equals(Parameter.Status.COMPLETE.name());
    }

    /**
     * The first argument is the same key that getExecutionQuery and generate read from the
     * parameter map; changing it here without changing those reads would leave the submitted value
     * unread.
     */
    protected Parameter createProcessDefinitionParameter(Object value) {
        return new Parameter("processDefinitionId", null, "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.PROCESS-DEFINITION", "processDefinition", value);
    }

    protected Parameter createDateRangeParameter(Object value) {
        return new Parameter("dateRange", null, "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.DATE-RANGE", "dateRange", value);
    }

    protected Parameter createDateIntervalParameter(Object value) {
        return new Parameter("dateRangeInterval", null, "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.DATE-RANGE-INTERVAL", "dateInterval", value);
    }

    /**
     * Runs the search once and hands the same response to every builder. A null response, which
     * executeQuery returns after any failure, yields a report with no elements. The duration chart
     * is added only when completed tasks can be in the result; the other five elements are added
     * in the order of the calls below.
     */
    @Override
    public ReportDataRepresentation generate(ProcessEngine processEngine, AnalyticsClient analyticsClient, ReportingIndexManager indexManager, User currentUser, UserCache userCache, ObjectMapper objectMapper, Map<String, Object> parameterMap) {
        String status = (String)parameterMap.get("status");
        ReportDataRepresentation reportData = new ReportDataRepresentation();
        SearchResponse searchResponse = this.getExecutionQuery(analyticsClient, indexManager, currentUser, parameterMap);
        if (searchResponse == null) {
            return reportData;
        }
        this.generateTotalTaskCountPieChart(reportData, searchResponse);
        if (this.isCompletedTasksIncluded(status)) {
            this.generateTaskDurationsChart(reportData, searchResponse);
        }

        this.generateTaskOverviewTable(reportData, searchResponse, userCache);
        this.generateTaskCountByAssigneePieChart(reportData, userCache, searchResponse);
        // Parsed from the same dateRange entry the query used, so the chart's axis unit is chosen
        // from the exact span that was searched.
        Date startDate = this.getStartDate(parameterMap);
        Date endDate = this.getEndDate(parameterMap);
        this.generateTaskDateHistogram(reportData, searchResponse, startDate, endDate);
        // getDateInterval never returns null, which getFormatterType needs because it calls equals
        // on its argument.
        String dateInterval = this.getDateInterval(parameterMap);
        this.generateTaskDateHistogramTable(reportData, searchResponse, dateInterval);
        return reportData;
    }

    /**
     * Builds and runs the one search the report uses. Any exception, whether from building the
     * request, resolving the index or the search call, is logged and turns into a null result
     * instead of propagating to generate.
     */
    protected SearchResponse executeQuery(AnalyticsClient analyticsClient, ReportingIndexManager indexManager, User currentUser, String processDefinitionId, Date startDate, Date endDate, String dateInterval, String status) {
        SearchResponse searchResponse = null;

        try {
            SearchSourceBuilder searchSourceBuilder = this.createBaseQuery(processDefinitionId, startDate, endDate, status);
            // Four aggregations over the same filtered documents: assignee-stats counts tasks per
            // assignee; task-duration-stats groups by task name with extended stats on duration;
            // task-details nests assignees under task names with stats per pair; task-histogram
            // counts tasks per calendar interval of timeStamp. No terms aggregation sets a size,
            // so Elasticsearch's default bucket limit applies, and documents without an assignee
            // value fall into no assignee bucket. The two count-ordered aggregations list the
            // largest groups first.
            searchSourceBuilder.aggregation(new TermsAggregationBuilder("assignee-stats")
                    .field("assignee.keyword")
                    .order(BucketOrder.count(false)))
                    .aggregation(new TermsAggregationBuilder("task-duration-stats")
                            .field("name.keyword")
                            .order(BucketOrder.count(false))
                            .subAggregation(new ExtendedStatsAggregationBuilder("statistics").field("duration")))
                    .aggregation(new TermsAggregationBuilder("task-details")
                            .field("name.keyword")
                            .subAggregation(new TermsAggregationBuilder("task-details-assignee")
                                    .field("assignee.keyword")
                                    .subAggregation(new ExtendedStatsAggregationBuilder("statistics").field("duration"))))
                    .aggregation(AggregationBuilders.dateHistogram("task-histogram")
                            .field("timeStamp")
                            .calendarInterval(this.stringToInterval(dateInterval)));
            // The index name comes from the index manager for this user, so each user's search
            // reads the completed-tasks index assigned to that user.
            SearchRequest searchRequest = new SearchRequest(new String[]{indexManager.getIndexForUser(currentUser, "completed-tasks")});
            searchRequest.source(searchSourceBuilder);
            searchResponse = analyticsClient.search(searchRequest);
        } catch (Exception e) {
            logger.warn("Could not execute task overview query", e);
        }

        return searchResponse;
    }

    /**
     * Requires non-null dates, since getTime is called on both. The process definition id is a
     * must clause on the keyword field, so only exact matches count. The timeStamp range is
     * inclusive at both ends in epoch milliseconds; it is passed through applyStatusTaskFilter
     * with the status and placed in filter context, which restricts matches without scoring them.
     */
    protected SearchSourceBuilder createBaseQuery(String processDefinitionId, Date startDate, Date endDate, String status) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(QueryBuilders.boolQuery().must(new TermQueryBuilder("processDefinitionId.keyword", processDefinitionId)).filter(this.applyStatusTaskFilter(new RangeQueryBuilder("timeStamp").gte(startDate.getTime()).lte(endDate.getTime()), status)));
        return searchSourceBuilder;
    }

    /**
     * Uses the LinkedHashMap extractor, so the table rows keep the histogram's bucket order,
     * earliest interval first.
     */
    protected void generateTaskDateHistogramTable(ReportDataRepresentation reportData, SearchResponse searchResponse, String dateInterval) {
        Map<String, Histogram.Bucket> taskDateHistogramTableData = this.getTaskDateHistogramTableData(searchResponse);
        TableDataRepresentation taskDateHistogramTable = this.createTaskDateHistogramTable(taskDateHistogramTableData, dateInterval);
        reportData.addReportDataElement(taskDateHistogramTable);
    }

    protected void generateTaskDateHistogram(ReportDataRepresentation reportData, SearchResponse searchResponse, Date startDate, Date endDate) {
        this.getTaskDateHistogramData(searchResponse);
        // The chart reads buckets straight from the response; its x-axis unit is chosen from the
        // date span, independently of the interval the buckets were built with.
        SingleBarChartDataRepresentation taskDateHistogram = this.createTaskDateHistogram(searchResponse, startDate, endDate);
        reportData.addReportDataElement(taskDateHistogram);
    }

    /**
     * Slices are task names, each sized by the number of duration values in that name's bucket.
     */
    protected void generateTotalTaskCountPieChart(ReportDataRepresentation reportData, SearchResponse searchResponse) {
        Map<String, Long> totalTaskCountPieChartData = this.getTotalTaskCountPieChartData(searchResponse);
        PieChartDataRepresentation totalTaskCountPieChart = this.createTotalTaskCountPieChart(totalTaskCountPieChartData);
        reportData.addReportDataElement(totalTaskCountPieChart);
    }

    /**
     * Queries the repository by definition id; singleResult yields null when no definition has
     * that id.
     */
    protected ProcessDefinition fetchProcessDefinition(ProcessEngine processEngine, String processDefinitionId) {
        return processEngine.getRepositoryService().createProcessDefinitionQuery().processDefinitionId(processDefinitionId).singleResult();
    }

    protected void generateTaskCountByAssigneePieChart(ReportDataRepresentation reportData, UserCache userCache, SearchResponse searchResponse) {
        Map<String, Long> taskCountByAssigneePieChartData = this.getTaskCountByAssigneePieChartData(searchResponse);
        PieChartDataRepresentation taskCountByAssigneePieChart = this.createTaskCountByAssigneePieChart(taskCountByAssigneePieChartData, userCache);
        reportData.addReportDataElement(taskCountByAssigneePieChart);
    }

    /**
     * Slice labels are full names when the user cache knows the assignee id, otherwise the raw id.
     * The input is a HashMap, so slices follow its iteration order rather than the count order of
     * the aggregation.
     */
    protected PieChartDataRepresentation createTaskCountByAssigneePieChart(Map<String, Long> data, UserCache userCache) {
        PieChartDataRepresentation totalCountPieChart = new PieChartDataRepresentation();
        totalCountPieChart.setTitle("Task counts by assignee");
        totalCountPieChart.setTitleKey("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.TASK-COUNT-BY-ASSIGNEE-TITLE");

        Long value;
        String key;
        // The for update clause calls add after the body, so each slice is added with the label
        // produced by the name lookup; two ids whose users share a full name lead to two add calls
        // with the same label.
        for(Iterator iterator = data.keySet().iterator(); iterator.hasNext(); totalCountPieChart.add(key, value)) {
            key = (String)iterator.next();
            value = data.get(key);
            UserCache.CachedUser user = userCache.getUser(key);
            if (user != null) {
                key = user.getUser().getFullName();
            }
        }

        totalCountPieChart.setDescriptionKey("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.TASK-COUNT-BY-ASSIGNEE-DESCRIPTION");
        return totalCountPieChart;
    }

    /**
     * Maps assignee id to the number of tasks with that assignee. Tasks with no assignee value are
     * absent from the map, and a missing aggregation gives an empty map.
     */
    protected Map<String, Long> getTaskCountByAssigneePieChartData(SearchResponse searchResponse) {
        Map<String, Long> reportData = new HashMap();
        Aggregations aggregations = searchResponse.getAggregations();
        Terms terms = (Terms) aggregations.get("assignee-stats");
        if (terms != null) {
            Iterator iterator = terms.getBuckets().iterator();

            while (iterator.hasNext()) {
                Bucket bucket = (Bucket) iterator.next();
                reportData.put(bucket.getKeyAsString(), bucket.getDocCount());
            }
        }

        return reportData;
    }

    /**
     * Copies every entry into the chart, one slice per key, in the map's iteration order; an empty
     * map gives a chart with titles and no slices.
     */
    protected PieChartDataRepresentation createTotalTaskCountPieChart(Map<String, Long> reportData) {
        PieChartDataRepresentation pieChart = new PieChartDataRepresentation();
        pieChart.setTitle("Task counts");
        pieChart.setTitleKey("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.TASK-COUNT-TITLE");
        pieChart.setDescriptionKey("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.TASK-COUNT-DESCRIPTION");
        Iterator iterator = reportData.keySet().iterator();

        while(iterator.hasNext()) {
            String key = (String)iterator.next();
            Long value = reportData.get(key);
            pieChart.add(key, value);
        }

        return pieChart;
    }

    /**
     * Takes the count from the stats sub-aggregation, that is the number of duration values, not
     * the bucket's document count: a task name with 5 documents of which 2 lack a duration yields
     * 3. Buckets without the stats sub-aggregation are left out.
     */
    protected Map<String, Long> getTotalTaskCountPieChartData(SearchResponse searchResponse) {
        Map<String, Long> reportData = new HashMap();
        Aggregations aggregations = searchResponse.getAggregations();
        Terms terms = (Terms) aggregations.get("task-duration-stats");
        if (terms != null) {
            Iterator iterator = terms.getBuckets().iterator();

            while (iterator.hasNext()) {
                Bucket bucket = (Bucket) iterator.next();
                ExtendedStats stats = (ExtendedStats) bucket.getAggregations().get("statistics");
                if (stats != null) {
                    reportData.put(bucket.getKeyAsString(), stats.getCount());
                }
            }
        }

        return reportData;
    }

    /**
     * Reached only when isCompletedTasksIncluded holds for the requested status.
     */
    protected void generateTaskDurationsChart(ReportDataRepresentation reportData, SearchResponse searchResponse) {
        Map<Integer, ExtendedStats> taskDurationsChartData = this.getTaskDurationsChartData(searchResponse);
        MultiBarChart taskDurationsChart = this.createTaskDurationsChart(taskDurationsChartData);
        reportData.addReportDataElement(taskDurationsChart);
    }

    /**
     * Numbers buckets 1, 2, 3 in the aggregation's order, most frequent task name first. The index
     * advances even when a bucket has no stats, so a skipped bucket leaves a gap: if bucket 2
     * lacks stats the keys are 1 and 3. Task names are not kept, so the chart identifies a task
     * only by this position.
     */
    protected Map<Integer, ExtendedStats> getTaskDurationsChartData(SearchResponse searchResponse) {
        Map<Integer, ExtendedStats> reportData = new HashMap();
        Aggregations aggregations = searchResponse.getAggregations();
        Terms terms = (Terms) aggregations.get("task-duration-stats");
        if (terms != null) {
            int index = 1;
            Iterator iterator = terms.getBuckets().iterator();

            while (iterator.hasNext()) {
                Bucket bucket = (Bucket) iterator.next();
                ExtendedStats stats = (ExtendedStats) bucket.getAggregations().get("statistics");
                if (stats != null) {
                    reportData.put(index, stats);
                }

                ++index;
            }
        }

        return reportData;
    }

    /**
     * Builds three series, each a list of [position, hours] pairs from the same ExtendedStats: for
     * the task at position 1 whose average duration convertToHours turns into 2.5, the averages
     * series gets [1, 2.5], and the minima and maxima series get that position with the converted
     * min and max.
     */
    protected MultiBarChart createTaskDurationsChart(Map<Integer, ExtendedStats> reportData) {
        MultiBarChart durationChart = new MultiBarChart();
        durationChart.setTitle("Task duration");
        durationChart.setTitleKey("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.TASK-DURATIONS-TITLE");
        durationChart.setDescriptionKey("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.TASK-DURATIONS-DESCRIPTION");
        durationChart.setyAxisType("count");
        List<List<Object>> averages = new ArrayList();
        List<List<Object>> minima = new ArrayList();
        List<List<Object>> maxima = new ArrayList();
        Iterator iterator = reportData.keySet().iterator();

        while (iterator.hasNext()) {
            Integer key = (Integer) iterator.next();
            ExtendedStats stats = reportData.get(key);
            List<Object> avg = new ArrayList(2);
            avg.add(key);
            avg.add(ReportingDataUtil.convertToHours(stats.getAvg()));
            averages.add(avg);
            List<Object> min = new ArrayList(2);
            min.add(key);
            min.add(ReportingDataUtil.convertToHours(stats.getMin()));
            minima.add(min);
            List<Object> max = new ArrayList(2);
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
     * Needs the whole response, not just the extracted map, because each task row is followed by a
     * detail table built from the task-details aggregation.
     */
    protected void generateTaskOverviewTable(ReportDataRepresentation reportData, SearchResponse searchResponse, UserCache userCache) {
        Map<String, ExtendedStats> taskOverviewTableData = this.getTaskOverviewTableData(searchResponse);
        MasterDetailTableDataRepresentation taskOverviewTable = this.createTaskOverviewTable(taskOverviewTableData, searchResponse, userCache);
        reportData.addReportDataElement(taskOverviewTable);
    }

    /**
     * Maps task name to its duration statistics, dropping buckets without the stats
     * sub-aggregation; the same task-duration-stats buckets feed the total count pie and the
     * durations chart.
     */
    protected Map<String, ExtendedStats> getTaskOverviewTableData(SearchResponse searchResponse) {
        Map<String, ExtendedStats> reportData = new HashMap();
        Aggregations aggregations = searchResponse.getAggregations();
        Terms terms = (Terms) aggregations.get("task-duration-stats");
        if (terms != null) {
            Iterator iterator = terms.getBuckets().iterator();

            while (iterator.hasNext()) {
                Bucket bucket = (Bucket) iterator.next();
                ExtendedStats stats = (ExtendedStats) bucket.getAggregations().get("statistics");
                if (stats != null) {
                    reportData.put(bucket.getKeyAsString(), stats);
                }
            }
        }

        return reportData;
    }

    /**
     * Each task row is followed at once by its detail table, so the n-th detail table belongs to
     * the n-th row; moving either add call breaks that pairing. Rows follow the HashMap order of
     * reportData. Count stays a raw number while the five duration columns go through
     * convertToHours.
     */
    protected MasterDetailTableDataRepresentation createTaskOverviewTable(Map<String, ExtendedStats> reportData, SearchResponse searchResponse, UserCache userCache) {
        MasterDetailTableDataRepresentation tableData = new MasterDetailTableDataRepresentation();
        tableData.setTitle("Detailed task statistics");
        tableData.setTitleKey("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.DETAILED-TASK-STATS-TITLE");
        tableData.setDescriptionKey("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.DETAILED-TASK-STATS-DESCRIPTION");
        tableData.setShowRowIndex(true);
        // Seven column names, seven keys and seven centering flags; every row built below must
        // also have seven entries in this same order.
        tableData.setColumnNames(Arrays.asList("Task", "Count", "Sum", "Min duration", "Max duration", "Average duration", "Stddev duration"));
        tableData.setColumnNameKeys(Arrays.asList("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.DETAILED-TASK-STATS-TASK", "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.COUNT", "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.SUM", "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.MIN-DURATION", "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.MAX-DURATION", "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.AVERAGE", "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.STDDEV"));
        tableData.setColumnsCentered(Arrays.asList(false, true, true, true, true, true, true));
        Iterator iterator = reportData.keySet().iterator();

        while(iterator.hasNext()) {
            String key = (String)iterator.next();
            List<TableDataEntry> row = new ArrayList();
            ExtendedStats stats = reportData.get(key);
            row.add(new SimpleValueTableDataEntry(key));
            row.add(new SimpleValueTableDataEntry(stats.getCount()));
            row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stats.getSum())));
            row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stats.getMin())));
            row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stats.getMax())));
            row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stats.getAvg())));
            row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stats.getStdDeviation())));
            tableData.addRow(row);
            // The task-details map is rebuilt from the response for every row; it is the same each
            // time, only the task name passed on differs.
            Map<String, Map<String, ExtendedStats>> reportDataDetails = this.getTaskDetailsTableData(searchResponse);
            TableDataRepresentation taskDetailsTable = this.generateTaskDetailsTable(userCache, reportDataDetails, key);
            tableData.addDetailTable(taskDetailsTable);
        }

        return tableData;
    }

    /**
     * Builds one task's assignee table straight from the aggregations rather than from the nested
     * map. The outer loop skips buckets until a key equals taskName, adds one row per assignee
     * bucket, then keeps scanning; terms bucket keys are distinct, so at most one bucket matches.
     * When nothing matches, or the aggregation is absent, the table has headers and no rows.
     */
    protected TableDataRepresentation generateTaskDetailsTable(UserCache userCache, Aggregations aggregations, String taskName) {
        TableDataRepresentation tableData = new TableDataRepresentation();
        tableData.setColumnNames(Arrays.asList("Assignee", "Count", "Sum", "Min duration", "Max duration", "Average duration", "Stddev duration"));
        tableData.setColumnNameKeys(Arrays.asList("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.DETAILED-TASK-STATS-ASSIGNEE", "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.COUNT", "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.SUM", "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.MIN-DURATION", "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.MAX-DURATION", "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.AVERAGE", "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.STDDEV"));
        tableData.setColumnsCentered(Arrays.asList(false, true, true, true, true, true, true));
        Terms terms = (Terms) aggregations.get("task-details");
        if (terms != null) {
            Iterator iterator = terms.getBuckets().iterator();

            while(true) {
                Bucket bucket;
                do {
                    if (!iterator.hasNext()) {
                        return tableData;
                    }

                    bucket = (Bucket)iterator.next();
                } while(!bucket.getKey().equals(taskName));

                // A task bucket without the assignee sub-aggregation contributes no rows and the
                // scan moves on.
                Terms assigneeTerms = (Terms) bucket.getAggregations().get("task-details-assignee");
                if (assigneeTerms != null) {
                    Iterator assigneeIterator = assigneeTerms.getBuckets().iterator();

                    while(assigneeIterator.hasNext()) {
                        Bucket assigneeBucket = (Bucket)assigneeIterator.next();
                        ExtendedStats assigneeStats = (ExtendedStats) assigneeBucket.getAggregations().get("statistics");
                        List<TableDataEntry> row = new ArrayList();
                        CachedUser user = userCache.getUser(assigneeBucket.getKeyAsString());
                        // The assignee column shows the full name when the cache has the id,
                        // otherwise the bucket key itself.
                        Object asignee;
                        if (user != null) {
                            asignee = user.getUser().getFullName();
                        } else {
                            asignee = assigneeBucket.getKey();
                        }

                        row.add(new SimpleValueTableDataEntry(asignee));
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
        } else {
            return tableData;
        }
    }

    /**
     * Selects the entry whose key equals taskName; taskName must not be null because equals is
     * called on it. Rows come from the assignee-to-stats map in its iteration order, each labelled
     * with the full name or the raw id. As in the other overload, a task name that is not in the
     * map yields a table with headers only.
     */
    protected TableDataRepresentation generateTaskDetailsTable(UserCache userCache, Map<String, Map<String, ExtendedStats>> reportData, String taskName) {
        TableDataRepresentation tableData = new TableDataRepresentation();
        tableData.setColumnNames(Arrays.asList("Assignee", "Count", "Sum", "Min duration", "Max duration", "Average duration", "Stddev duration"));
        tableData.setColumnNameKeys(Arrays.asList("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.DETAILED-TASK-STATS-ASSIGNEE", "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.COUNT", "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.SUM", "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.MIN-DURATION", "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.MAX-DURATION", "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.AVERAGE", "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.STDDEV"));
        tableData.setColumnsCentered(Arrays.asList(false, true, true, true, true, true, true));
        Iterator iterator = reportData.keySet().iterator();

        while(true) {
            String key;
            Map reportDetails;
            do {
                if (!iterator.hasNext()) {
                    return tableData;
                }

                key = (String)iterator.next();
            } while(!taskName.equals(key));

            reportDetails = (Map)reportData.get(key);
            Iterator detailIterator = reportDetails.keySet().iterator();

            while(detailIterator.hasNext()) {
                String reportDetailKey = (String)detailIterator.next();
                List<TableDataEntry> row = new ArrayList();
                // Stats are whatever getTaskDetailsTableData stored for this assignee, read from
                // the statistics sub-aggregation of its bucket.
                ExtendedStats assigneeStats = (ExtendedStats)reportDetails.get(reportDetailKey);
                CachedUser user = userCache.getUser(reportDetailKey);
                String asignee;
                if (user != null) {
                    asignee = user.getUser().getFullName();
                } else {
                    asignee = reportDetailKey;
                }

                row.add(new SimpleValueTableDataEntry(asignee));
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

    /**
     * Builds task name to (assignee id to stats). Task buckets lacking the assignee
     * sub-aggregation are left out, while a task whose documents have no assignee value gets an
     * empty inner map. Each assignee entry is stored as returned by the statistics lookup, without
     * a null check.
     */
    protected Map<String, Map<String, ExtendedStats>> getTaskDetailsTableData(SearchResponse searchResponse) {
        Map<String, Map<String, ExtendedStats>> reportData = new HashMap();
        Aggregations aggregations = searchResponse.getAggregations();
        Terms terms = (Terms) aggregations.get("task-details");
        if (terms != null) {
            Iterator iterator = terms.getBuckets().iterator();

            while(iterator.hasNext()) {
                Bucket bucket = (Bucket) iterator.next();
                Terms assigneeTerms = (Terms) bucket.getAggregations().get("task-details-assignee");
                if (assigneeTerms != null) {
                    Map<String, ExtendedStats> reportDetail = new HashMap();
                    Iterator assigneeIterator = assigneeTerms.getBuckets().iterator();

                    while(assigneeIterator.hasNext()) {
                        Bucket assigneeBucket = (Bucket)assigneeIterator.next();
                        ExtendedStats assigneeStats = (ExtendedStats) assigneeBucket.getAggregations().get("statistics");
                        reportDetail.put(assigneeBucket.getKeyAsString(), assigneeStats);
                    }

                    reportData.put(bucket.getKeyAsString(), reportDetail);
                }
            }
        }

        return reportData;
    }

    /**
     * The axis unit starts as date_day and switches only on the span of the requested range: a
     * 10-day range gives date_day, a 100-day range date_month and a 500-day range date_year,
     * whatever interval was used to build the buckets.
     */
    protected SingleBarChartDataRepresentation createTaskDateHistogram(SearchResponse searchResponse, Date startDate, Date endDate) {
        SingleBarChartDataRepresentation histogramBartChart = new SingleBarChartDataRepresentation();
        histogramBartChart.setTitle("Number of tasks divided by date interval");
        histogramBartChart.setTitleKey("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.TASK-HISTOGRAM-TITLE");
        histogramBartChart.setyAxisType("count");
        DateHistogramInterval interval = this.determineDateInterval(startDate, endDate);
        histogramBartChart.setxAxisType("date_day");
        if (DateHistogramInterval.MONTH.equals(interval)) {
            histogramBartChart.setxAxisType("date_month");
        } else if (DateHistogramInterval.YEAR.equals(interval)) {
            histogramBartChart.setxAxisType("date_year");
        }

        Aggregations aggregations = searchResponse.getAggregations();
        ParsedDateHistogram dateHistogram = (ParsedDateHistogram) aggregations.get("task-histogram");
        if (dateHistogram != null) {
            Iterator iterator = dateHistogram.getBuckets().iterator();

            while(iterator.hasNext()) {
                Histogram.Bucket dateIntervalBucket = (Histogram.Bucket)iterator.next();
                // Bucket keys arrive as ZonedDateTime; converting through Instant gives the same
                // moment as a Date regardless of the zone.
                Date key = Date.from(Instant.from((ZonedDateTime) dateIntervalBucket.getKey()));
                histogramBartChart.add(key, dateIntervalBucket.getDocCount());
            }
        }

        return histogramBartChart;
    }

    /**
     * Indexes buckets by their key string in a HashMap, so unlike getTaskDateHistogramTableData it
     * does not keep the bucket order.
     */
    protected Map<String, Histogram.Bucket> getTaskDateHistogramData(SearchResponse searchResponse) {
        Map<String, Histogram.Bucket> data = new HashMap();
        Aggregations aggregations = searchResponse.getAggregations();
        ParsedDateHistogram dateHistogram = (ParsedDateHistogram) aggregations.get("task-histogram");
        if (dateHistogram != null) {
            Iterator iterator = dateHistogram.getBuckets().iterator();

            while(iterator.hasNext()) {
                Histogram.Bucket dateIntervalBucket = (Histogram.Bucket)iterator.next();
                data.put(dateIntervalBucket.getKeyAsString(), dateIntervalBucket);
            }
        }

        return data;
    }

    /**
     * The table starts collapsed and can be expanded. The date column uses the pattern for the
     * chosen interval, or Date.toString when the interval name is not one of the five known ones.
     */
    protected TableDataRepresentation createTaskDateHistogramTable(Map<String, Histogram.Bucket> reportData, String dateInterval) {
        TableDataRepresentation tableData = new TableDataRepresentation();
        tableData.setCollapsed(true);
        tableData.setCollapseable(true);
        tableData.setCollapsedTitleKey("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.TASK-HISTOGRAM-TABLE");
        tableData.setColumnNames(Arrays.asList("Date", "Count"));
        tableData.setColumnNameKeys(Arrays.asList("REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.TASK-HISTOGRAM-TABLE-DATE", "REPORTING.DEFAULT-REPORTS.TASK-OVERVIEW.COUNT"));
        tableData.setColumnsCentered(Arrays.asList(false, false));
        Iterator iterator = reportData.keySet().iterator();

        while(iterator.hasNext()) {
            String key = (String)iterator.next();
            List<TableDataEntry> row = new ArrayList();

            FastDateFormat formatter = getFormatterType(dateInterval);

            Histogram.Bucket value = reportData.get(key);
            if(formatter != null) {
                // The label is the bucket's start moment formatted in the JVM default time zone,
                // so with byMonth a bucket shows as MM/yyyy of that moment in the server's zone.
                row.add(new SimpleValueTableDataEntry(formatter.format(Date.from(Instant.from((ZonedDateTime) value.getKey())))));
            } else {
                row.add(new SimpleValueTableDataEntry(Date.from(Instant.from((ZonedDateTime) value.getKey())).toString()));
            }
            row.add(new SimpleValueTableDataEntry(value.getDocCount()));
            tableData.addRow(row);
        }

        return tableData;
    }

    /**
     * Returns the shared formatter for byHour, byDay, byWeek, byMonth or byYear, and null for any
     * other name; dateInterval must not be null.
     */
    protected FastDateFormat getFormatterType(String dateInterval) {
        FastDateFormat formatter = null;
        if (dateInterval.equals("byHour")) {
            formatter = dateFormatterIntervalByHour;
        }
        else if (dateInterval.equals("byDay")) {
            formatter = dateFormatterIntervalByDay;
        }
        else if (dateInterval.equals("byWeek")) {
            formatter = dateFormatterIntervalByWeek;
        }
        else if (dateInterval.equals("byMonth")) {
            formatter = dateFormatterIntervalByMonth;
        }
        else if (dateInterval.equals("byYear")) {
            formatter = dateFormatterIntervalByYear;
        }
        return formatter;
    }

    /**
     * LinkedHashMap keeps the histogram's bucket order, ascending by date, so the table lists
     * intervals chronologically; a repeated key string would keep its first position and hold the
     * later bucket.
     */
    protected Map<String, Histogram.Bucket> getTaskDateHistogramTableData(SearchResponse searchResponse) {
        Map<String, Histogram.Bucket> reportData = new LinkedHashMap();
        Aggregations aggregations = searchResponse.getAggregations();
        ParsedDateHistogram dateHistogram = (ParsedDateHistogram) aggregations.get("task-histogram");
        if (dateHistogram != null) {
            Iterator iterator = dateHistogram.getBuckets().iterator();

            while(iterator.hasNext()) {
                Histogram.Bucket dateIntervalBucket = (Histogram.Bucket)iterator.next();
                reportData.put(dateIntervalBucket.getKeyAsString(), dateIntervalBucket);
            }
        }

        return reportData;
    }

    /**
     * Maps the interval parameter to a calendar interval; byDay and any unknown name both give
     * DAY. s must not be null, which getDateInterval guarantees on the query path.
     */
    protected DateHistogramInterval stringToInterval(String s) {
        if (s.equals("byHour")) {
            return DateHistogramInterval.HOUR;
        } else if (s.equals("byDay")) {
            return DateHistogramInterval.DAY;
        } else if (s.equals("byWeek")) {
            return DateHistogramInterval.WEEK;
        } else if (s.equals("byMonth")) {
            return DateHistogramInterval.MONTH;
        } else if (s.equals("byYear")) {
            return DateHistogramInterval.YEAR;
        }
        return DateHistogramInterval.DAY;
    }

    /**
     * The span is the difference in milliseconds between the two dates. Example: a 100-day range
     * is 8,640,000,000 ms, above the 32-day threshold but below the 450-day one, so MONTH; 500
     * days gives YEAR; 20 days stays DAY.
     */
    protected DateHistogramInterval determineDateInterval(Date startDate, Date endDate) {
        long dateDifference = endDate.getTime() - startDate.getTime();
        DateHistogramInterval dateInterval = DateHistogramInterval.DAY;
        // more than 32 days: by month; more than 450 days: by year
        if (dateDifference > 2764800000L) {
            if (dateDifference > 38880000000L) {
                dateInterval = DateHistogramInterval.YEAR;
            } else {
                dateInterval = DateHistogramInterval.MONTH;
            }
        }

        return dateInterval;
    }

    /**
     * Collects the query inputs: status and processDefinitionId are passed on as null when absent,
     * the date range must be present, and the interval defaults to byDay. Date parsing runs before
     * executeQuery's try block, so a missing or unparsable range throws here instead of producing
     * the empty report.
     */
    protected SearchResponse getExecutionQuery(AnalyticsClient analyticsClient, ReportingIndexManager indexManager, User currentUser, Map<String, Object> parameterMap) {
        String status = (String) parameterMap.get("status");
        String processDefinitionId = (String) parameterMap.get("processDefinitionId");
        Date startDate = this.getStartDate(parameterMap);
        Date endDate = this.getEndDate(parameterMap);
        String dateInterval = this.getDateInterval(parameterMap);
        return this.executeQuery(analyticsClient, indexManager, currentUser, processDefinitionId, startDate, endDate, dateInterval, status);
    }

    /**
     * Requires dateRange to be a map holding an endDate string in ISO-8601 form; a missing
     * dateRange entry throws NullPointerException at the get call. The parsed date is passed to
     * getEndOfDay before it reaches the query.
     */
    protected Date getEndDate(Map<String, Object> parameterMap) {
        Map<String, String> dateRange = (Map) parameterMap.get("dateRange");
        Date endDate = ISO8601Utils.parse(dateRange.get("endDate"));
        return ReportingDataUtil.getEndOfDay(endDate);
    }

    /**
     * Same contract as getEndDate for the startDate string, passed to getStartOfDay; both must
     * come from the same dateRange map so the query range and the histogram span agree.
     */
    protected Date getStartDate(Map<String, Object> parameterMap) {
        Map<String, String> dateRange = (Map) parameterMap.get("dateRange");
        Date startDate = ISO8601Utils.parse(dateRange.get("startDate"));
        return ReportingDataUtil.getStartOfDay(startDate);
    }

    /**
     * Returns the raw parameter, or "byDay", the form's default, when no interval was chosen.
     */
    protected String getDateInterval(Map<String, Object> parameterMap) {
        String dateInterval = (String) parameterMap.get("dateRangeInterval");
        return dateInterval != null ? dateInterval : "byDay";
    }
}
