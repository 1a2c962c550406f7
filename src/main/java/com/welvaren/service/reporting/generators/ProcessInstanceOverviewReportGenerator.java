/*
 * Builds a process-instances overview report from search indexes, for one process definition, a
 * date range and an optional status. generate runs three searches in order. An aggregation on the
 * activities index feeds a pie chart and a statistics table. A duration-sorted query on the
 * process-instances index feeds a started/completed date histogram and yields the slowest instance
 * ids. Those ids drive a variable lookup whose results become the detail tables under each
 * slow-instance row. A failed search is logged and leaves a null response, which each builder that
 * generate calls turns into an element with no data rows; the add/create*Report helpers turn the
 * same extracted data into plain String[] rows instead.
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
import com.welvaren.domain.reporting.TableDataRepresentation;
import com.welvaren.domain.reporting.TableDataRepresentation.SimpleValueTableDataEntry;
import com.welvaren.service.api.ReportingIndexManager;
import com.welvaren.service.api.UserCache;
import com.welvaren.service.reporting.searchClient.AnalyticsClient;
import com.welvaren.util.ISO8601Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.apache.commons.lang3.tuple.Pair;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.histogram.ParsedDateHistogram;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.ExtendedStats;
import org.elasticsearch.search.aggregations.metrics.ExtendedStatsAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered under ID, so the bean name and the value returned by getID are the same string.
 */
@Component(ProcessInstanceOverviewReportGenerator.ID)
public class ProcessInstanceOverviewReportGenerator extends BaseReportGenerator {

    /**
     * Used only to log a warning when one of the three searches throws.
     */
    private static final Logger logger = LoggerFactory.getLogger(ProcessInstanceOverviewReportGenerator.class);

    /**
     * The parameter keys below are used both to build the definitions in getParameters and to read
     * values back out of the parameterMap given to generate and the query helpers.
     */
    public static final String ID = "report.generator.p.overview";
    public static final String PARAM_PROCESSDEFINITION_ID = "processDefinitionId";
    public static final String PARAM_DATE_RANGE = "dateRange";
    /**
     * Holds how many slow instances to fetch; its value is cast to Integer wherever it is read.
     */
    public static final String PARAM_SLOW_PROCESS_INSTANCE_INTEGER = "slowProcessInstanceInteger";

    /**
     * The aggregation names are written into the queries and then looked up in the responses under
     * the same names; if only one side changes, the lookup returns null and the chart or table
     * comes out with no data.
     */
    private static final String AGGREGATION_CREATE_TIME_FILTER = "createTimeFilter";
    private static final String AGGREGATION_CREATE_TIME_HISTOGRAM = "createTimeHistogram";
    private static final String AGGREGATION_END_TIME_FILTER = "endTimeFilter";
    private static final String AGGREGATION_END_TIME_HISTOGRAM = "endTimeHistogram";
    private static final String AGGREGATION_ACTIVITY_NAME_TERM = "activityNameTerm";
    private static final String AGGREGATION_STATISTICS = "statistics";

    @Override
    public String getTitleKey() {
        return "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.TITLE";
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String getName() {
        return "Process instances overview";
    }

    @Override
    public String getType() {
        return "report";
    }

    /**
     * Lists the four parameters, each prefilled with its current value from parameterValues, and
     * serialises them to JSON with the given mapper.
     */
    @Override
    public String getParameters(ObjectMapper objectMapper, Map<String, Object> parameterValues) {
        ParametersDefinition parameterDefinition = new ParametersDefinition();
        parameterDefinition.getParameters().add(createProcessDefinitionParameter(parameterValues.get(PARAM_PROCESSDEFINITION_ID)));
        parameterDefinition.getParameters().add(createDateRangeParameter(parameterValues.get(PARAM_DATE_RANGE)));
        parameterDefinition.getParameters().add(createSlowProcessInstanceNumberParameter(parameterValues.get(PARAM_SLOW_PROCESS_INSTANCE_INTEGER)));
        // The status parameter uses the literal key "status", the same key generate and both query
        // helpers read.
        parameterDefinition.getParameters().add(createProcessStatusParameter(parameterValues.get("status")));
        try {
            return objectMapper.writeValueAsString(parameterDefinition);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /**
     * The second constructor argument is always null here; the fourth is the parameter type string
     * and the last is the current value, passed through even when it is null.
     */
    protected Parameter createProcessDefinitionParameter(Object value) {
        return new Parameter(ProcessInstanceOverviewReportGenerator.PARAM_PROCESSDEFINITION_ID, null, 
                        "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.PROCESS-DEFINITION", 
                        "processDefinition", value);
    }
    
    protected Parameter createDateRangeParameter(Object value) {
        return new Parameter(ProcessInstanceOverviewReportGenerator.PARAM_DATE_RANGE, null, 
                        "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.DATE-RANGE", 
                        "dateRange", value);
    }
    
    /**
     * Falls back to 10 only in the parameter definition; when the map holds no value, generate and
     * the duration query both fall back to 1 instead.
     */
    protected Parameter createSlowProcessInstanceNumberParameter(Object value) {
        return new Parameter(ProcessInstanceOverviewReportGenerator.PARAM_SLOW_PROCESS_INSTANCE_INTEGER, null, 
                        "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOW-PROC-INST-NUMBER", 
                        "integer", 
                        (value != null ? value : 10));
    }

    /**
     * parameterMap must hold a dateRange map, because getStartDate and getEndDate dereference it
     * outside any try block; a missing map or a non-String or non-Integer value under a cast key
     * therefore throws out of generate rather than being logged. The report elements are added in
     * a fixed order: pie chart, activity table, histogram and then the slow-instance table.
     */
    @Override
    public ReportDataRepresentation generate(ProcessEngine processEngine, AnalyticsClient analyticsClient, ReportingIndexManager indexManager, User currentUser, UserCache userCache,
                    ObjectMapper objectMapper, Map<String, Object> parameterMap) {
        ReportDataRepresentation reportData = new ReportDataRepresentation();
        // Cast directly, so a non-String value under "status" throws ClassCastException here.
        String status = (String) parameterMap.get("status");
        
        // One response serves both the pie chart and the table, so both show the same buckets from
        // a single search.
        SearchResponse activityDurationResponse = getExecuteActivityDurationQuery(analyticsClient, indexManager, currentUser, parameterMap);
        generateActivityDurationPieChart(reportData, activityDurationResponse);
        generateActivityDurationTable(reportData, activityDurationResponse);

        // The hits of this response are the slowest instances and its aggregations hold the
        // create-time and end-time histograms.
        SearchResponse processInstanceResponse = getExecuteProcessInstanceDurationQuery(analyticsClient, indexManager, currentUser, parameterMap);
        
        // These are the same day-widened dates the query helper used, so the axis type chosen from
        // them matches the histogram interval sent in the query.
        Date startDate = getStartDate(parameterMap);
        Date endDate = getEndDate(parameterMap);
        
        generateTaskDateHistogram(reportData, processInstanceResponse, startDate, endDate);
        
        // Ids come back in hit order, longest duration first, and the list is empty when the
        // search failed.
        Collection<String> slowestProcessInstanceIds = getProcessInstanceIds(processInstanceResponse);
        // A missing value fetches variables for one instance, as the duration query then fetches
        // one hit.
        Integer nrOfSlowProcessInstancesToDisplay = (Integer) parameterMap.get(PARAM_SLOW_PROCESS_INSTANCE_INTEGER);
        
        // fetchSize sets the variable budget: for 10 slow instances the variable search may return
        // up to 10 * 50 = 500 variable documents, shared across all of them.
        Map<String, List<Pair<String, Object>>> processInstanceVariables = executeFetchVariableForSlowestProcessInstanceQuery(analyticsClient, 
                        indexManager, currentUser, nrOfSlowProcessInstancesToDisplay != null ? nrOfSlowProcessInstancesToDisplay : 1, slowestProcessInstanceIds, status);
        // Rows are matched to variables through each hit's source "id", which is the same value
        // the variable map is keyed by.
        generateSlowProcessInstancesTable(reportData, processInstanceResponse, processInstanceVariables);

        return reportData;
    }

    /**
     * Sorts matching instance documents by duration, descending, and returns only the top
     * fetchSize hits; a null or non-positive fetchSize such as 0 or -3 gives 1 hit, and 25 gives
     * 25. unmappedType("long") lets the sort work on indices that have no duration mapping instead
     * of failing. Two filter aggregations count, among the documents the base query matched, those
     * whose createTime and whose endTime fall in the inclusive range, each bucketed by a calendar
     * date histogram. Any exception yields null.
     */
    protected SearchResponse executeProcessInstanceDurationQuery(AnalyticsClient analyticsClient, ReportingIndexManager indexManager, User currentUser, String processDefinitionId,
                    Date startDate, Date endDate, Integer fetchSize, String status) {
        // Computed once and shared by both histograms, so started and completed buckets always use
        // the same width.
        DateHistogramInterval dateInterval = determineDateInterval(startDate, endDate);
        
        SearchResponse searchResponse = null;
        try {
            // The status filter wraps the base range and each histogram range, so the counts obey
            // the same status as the hits.
            SearchSourceBuilder baseQuery = createBaseQuery(processDefinitionId, startDate, endDate, status)
                    .sort(new FieldSortBuilder("duration").order(SortOrder.DESC).unmappedType("long"))
                    .size((fetchSize != null && fetchSize > 0) ? fetchSize : 1)
                    .aggregation(new FilterAggregationBuilder(AGGREGATION_CREATE_TIME_FILTER, 
                            applyStatusProcessFilter(new RangeQueryBuilder("createTime")
                                    .gte(startDate.getTime()).lte(endDate.getTime()), status))
                        .subAggregation(AggregationBuilders.dateHistogram(AGGREGATION_CREATE_TIME_HISTOGRAM)
                            .field("createTime")
                            .calendarInterval(dateInterval)
                        ))
                    .aggregation(new FilterAggregationBuilder(AGGREGATION_END_TIME_FILTER, 
                            applyStatusProcessFilter(new RangeQueryBuilder("endTime")
                                    .gte(startDate.getTime()).lte(endDate.getTime()), status))
                        .subAggregation(AggregationBuilders.dateHistogram(AGGREGATION_END_TIME_HISTOGRAM)
                            .field("endTime")
                            .calendarInterval(dateInterval)
                        ));
            // The index name is resolved per user, so each user's search is confined to the index
            // the manager returns for "process-instances".
            SearchRequest searchRequest = new SearchRequest(new String[] {indexManager.getIndexForUser(currentUser, "process-instances") });
            searchRequest.source(baseQuery);
            
            // A client or query-building failure is caught below and leaves searchResponse null.
            searchResponse = analyticsClient.search(searchRequest);
            
        } catch (Exception e) {
            logger.warn("Could not execute query for process instance durations", e);
        }
        
        return searchResponse;
    }
    
    /**
     * Matches process definition ids exactly through the keyword field and keeps documents whose
     * timeStamp lies within the inclusive millisecond range from startDate to endDate. The range
     * sits in filter context, so it narrows results without affecting scores;
     * applyStatusProcessFilter receives both the range query and the status and returns the clause
     * that is actually used.
     */
    protected SearchSourceBuilder createBaseQuery(String processDefinitionId, Date startDate, Date endDate, String status) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        
        searchSourceBuilder.query(QueryBuilders.boolQuery()
            .must(new TermQueryBuilder("processDefinitionId.keyword", processDefinitionId)) 
            .filter(
               applyStatusProcessFilter(new RangeQueryBuilder("timeStamp").gte(startDate.getTime()).lte(endDate.getTime()), status)));
        
        return searchSourceBuilder;
    }
    
    /**
     * Runs the same definition, time-range and status filter against the activity index and
     * returns only aggregations, or null on any exception.
     */
    protected SearchResponse executeActivityDurationQuery(AnalyticsClient analyticsClient, ReportingIndexManager indexManager, User currentUser, String processDefinitionId, 
                    Date startDate, Date endDate, String status) {
        SearchResponse searchResponse = null;
        try {
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            // Groups activities by exact name and puts the extended stats of duration in each
            // group; buckets are ordered by the sum of that sub-aggregation, descending, and with
            // no size set the terms aggregation returns its default of at most 10 buckets, the 10
            // largest total durations.
            searchSourceBuilder
                .query(QueryBuilders.boolQuery()
                    .must(new TermQueryBuilder("processDefinitionId.keyword", processDefinitionId))
                    .filter(
                        applyStatusProcessFilter(new RangeQueryBuilder("timeStamp").gte(startDate.getTime()).lte(endDate.getTime()), status)
                        ))
                .aggregation(new TermsAggregationBuilder(AGGREGATION_ACTIVITY_NAME_TERM).field("activityName.keyword")
                            .order(BucketOrder.aggregation(AGGREGATION_STATISTICS, "sum", false))
                            .subAggregation(new ExtendedStatsAggregationBuilder(AGGREGATION_STATISTICS).field("duration")));
            
            // Reads a different index from the instance query, the per-user
            // "process-instance-activities" index.
            SearchRequest searchRequest = new SearchRequest(new String[] {indexManager.getIndexForUser(currentUser, "process-instance-activities") });
            searchRequest.source(searchSourceBuilder);
            
            searchResponse = analyticsClient.search(searchRequest);
            
        } catch (Exception e) {
            logger.warn("Could not execute activity duration query", e);
        }
        return searchResponse;
    }
    
    /**
     * Fetches variable documents for the given instance ids and groups them by instance id into
     * name/value pairs. A failure part-way through returns whatever had been grouped before it,
     * and a failure before the loop returns an empty map, so a caller can always use the result
     * without a null check.
     */
    protected Map<String, List<Pair<String, Object>>> executeFetchVariableForSlowestProcessInstanceQuery(AnalyticsClient analyticsClient, 
                    ReportingIndexManager indexManager, User currentUser, int fetchSize, 
                    Collection<String> processInstanceIds, String status) {
        Map<String, List<Pair<String, Object>>> result = new HashMap<>();
        
        SearchResponse searchResponse = null;
        try {
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            // Results are sorted by variable name ascending with one overall limit of fetchSize *
            // 50, so when more variables exist the ones cut off are the alphabetically last across
            // all instances, not an even share per instance; for 2 instances the limit is 100.
            searchSourceBuilder.query(QueryBuilders.boolQuery()
                        .must(new TermsQueryBuilder("processInstanceId.keyword", processInstanceIds))
                        .filter(applyStatusProcessFilter(status)))
                    .size(fetchSize * 50)
                    .sort("name.keyword", SortOrder.ASC);
            
            SearchRequest searchRequest = new SearchRequest(new String[] {indexManager.getIndexForUser(currentUser, "variables") });
            searchRequest.source(searchSourceBuilder);
            
            searchResponse = analyticsClient.search(searchRequest);
            SearchHits searchHits = searchResponse.getHits();
            for (SearchHit searchHit : searchHits) {
                Map<String, Object> variableData = searchHit.getSourceAsMap();
                // Keyed by the variable document's processInstanceId field, which must equal the
                // "id" field of the instance document for the variables to show under that
                // instance's row.
                String processInstanceId = (String) variableData.get("processInstanceId");
                // The list is created on the first document seen for an instance, so an instance
                // appears in the map even if none of its values are recognised.
                if (!result.containsKey(processInstanceId)) {
                    result.put(processInstanceId, new ArrayList<>());
                }
                
                // Variables whose value resolves to null are left out; the rest keep hit order,
                // which is name order.
                Object value = getVariableValue(variableData);
                if (value != null) {
                    result.get(processInstanceId).add(Pair.of((String) variableData.get("name"), value));
                }
            }
            
        } catch (Exception e) {
            logger.warn("Could not fetch variables for slowest process instances", e);
        }
        
        return result;
    }
    
    /**
     * Chooses the histogram bucket width from the span of the range in milliseconds, where
     * 2764800000 is 32 days and 38880000000 is 450 days. For example a range covering 31 whole
     * days spans just under 31 days after widening and gets DAY, 60 days gets MONTH and 500 days
     * gets YEAR. A span of exactly 32 days still gets DAY because the tests are strict.
     */
    protected DateHistogramInterval determineDateInterval(Date startDate, Date endDate) {
        // Work out interval to show
        long dateDifference = endDate.getTime() - startDate.getTime();
        // Stays DAY for any span up to 32 days, including a negative one when endDate is before
        // startDate.
        DateHistogramInterval dateInterval = DateHistogramInterval.DAY;
        if (dateDifference > 2764800000L) { // > 32 days -> interval = month
            if (dateDifference > 38880000000L) { // > 450 days -> interval = year
                dateInterval = DateHistogramInterval.YEAR;
            } else {
                dateInterval = DateHistogramInterval.MONTH;
            }
        }
        
        return dateInterval;
    }
    
    /**
     * Always adds the bar chart, even when the search failed; series are added only when both
     * filter aggregations are present.
     */
    protected void generateTaskDateHistogram(ReportDataRepresentation reportData, SearchResponse searchResponse, Date startDate, Date endDate) {
        MultiBarChart histogramBartChart = new MultiBarChart();
        histogramBartChart.setTitle("Process instance counts");
        histogramBartChart.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.HISTOGRAM-TITLE");
        histogramBartChart.setDescriptionKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.HISTOGRAM-DESCRIPTION");
        histogramBartChart.setyAxisType("count");
        
        DateHistogramInterval interval = determineDateInterval(startDate, endDate);
        // Follows the same interval-to-axis mapping as getAxisType, so each bucket width has its
        // matching axis type.
        histogramBartChart.setxAxisType("date_day");
        if (DateHistogramInterval.MONTH.equals(interval)) {
            histogramBartChart.setxAxisType("date_month");
        } else if (DateHistogramInterval.YEAR.equals(interval)) {
            histogramBartChart.setxAxisType("date_year");
        }
                
        reportData.addReportDataElement(histogramBartChart);
        
        // A null response leaves the chart with its titles and axis types but no series.
        if (searchResponse != null) {
            Aggregations aggregations = searchResponse.getAggregations();
        
            Filter createTimeFilter = (Filter) aggregations.get(AGGREGATION_CREATE_TIME_FILTER);
            Filter endTimeFilter = (Filter) aggregations.get(AGGREGATION_END_TIME_FILTER);
            // Both filters must be present; if either is missing neither series is added, so
            // started and completed are never shown one without the other.
            if (createTimeFilter != null && endTimeFilter != null) {
                ParsedDateHistogram createTimeHistogram = (ParsedDateHistogram) createTimeFilter.getAggregations().get(AGGREGATION_CREATE_TIME_HISTOGRAM);
                ParsedDateHistogram endTimeHistogram = (ParsedDateHistogram) endTimeFilter.getAggregations().get(AGGREGATION_END_TIME_HISTOGRAM);
                
                List<List<Object>> createTimeValues = new ArrayList<List<Object>>();
                if (createTimeHistogram != null) {
                    for (Histogram.Bucket bucket : createTimeHistogram.getBuckets()) {
                        List<Object> objects = new ArrayList<Object>();
                        // A parsed date-histogram key is a ZonedDateTime, converted here to a
                        // Date; each entry becomes a two-element list of that date and the
                        // bucket's document count.
                        objects.add(Date.from(Instant.from((ZonedDateTime) bucket.getKey())));
                        objects.add(bucket.getDocCount());
                        createTimeValues.add(objects);
                    }
                }
        
                List<List<Object>> endTimeValues = new ArrayList<List<Object>>();
                if (endTimeHistogram != null) {
                    for (Histogram.Bucket bucket : endTimeHistogram.getBuckets()) {
                        List<Object> objects = new ArrayList<Object>();
                        objects.add(Date.from(Instant.from((ZonedDateTime) bucket.getKey())));
                        objects.add(bucket.getDocCount());
                        endTimeValues.add(objects);
                    }
                }
                
                // Both lists go to the normaliser together and the result is split back into pair
                // left for started (createTime) and right for completed (endTime).
                Pair<List<List<Object>>, List<List<Object>>> normalizedValues = ReportingDataUtil.normalizeHistogramValues(createTimeValues, endTimeValues);
                histogramBartChart.addValue("started", normalizedValues.getLeft());
                histogramBartChart.addValue("completed", normalizedValues.getRight());
            }
        }
    }
    
    /**
     * Produces the same two series as generateTaskDateHistogram but returns them as a map under
     * "started" and "completed". This method has no null check, so a null response throws at
     * getAggregations; the map is empty when either filter aggregation is missing.
     */
    protected Map<String, List<List<Object>>> getTaskDateHistogramData(SearchResponse searchResponse) {
        Map<String, List<List<Object>>> reportData = new HashMap<>();
        Aggregations aggregations = searchResponse.getAggregations();
        
        Filter createTimeFilter = (Filter) aggregations.get(AGGREGATION_CREATE_TIME_FILTER);
        Filter endTimeFilter = (Filter) aggregations.get(AGGREGATION_END_TIME_FILTER);
        if (createTimeFilter != null && endTimeFilter != null) {
            ParsedDateHistogram createTimeHistogram = (ParsedDateHistogram) createTimeFilter.getAggregations().get(AGGREGATION_CREATE_TIME_HISTOGRAM);
            ParsedDateHistogram endTimeHistogram = (ParsedDateHistogram) endTimeFilter.getAggregations().get(AGGREGATION_END_TIME_HISTOGRAM);
            
            List<List<Object>> createTimeValues = new ArrayList<List<Object>>();
            if (createTimeHistogram != null) {
                for (Histogram.Bucket bucket : createTimeHistogram.getBuckets()) {
                    List<Object> objects = new ArrayList<Object>();
                    objects.add(Date.from(Instant.from((ZonedDateTime) bucket.getKey())));
                    objects.add(bucket.getDocCount());
                    createTimeValues.add(objects);
                }
            }

            List<List<Object>> endTimeValues = new ArrayList<List<Object>>();
            if (endTimeHistogram != null) {
                for (Histogram.Bucket bucket : endTimeHistogram.getBuckets()) {
                    List<Object> objects = new ArrayList<Object>();
                    objects.add(Date.from(Instant.from((ZonedDateTime) bucket.getKey())));
                    objects.add(bucket.getDocCount());
                    endTimeValues.add(objects);
                }
            }
            
            Pair<List<List<Object>>, List<List<Object>>> normalizedValues = ReportingDataUtil.normalizeHistogramValues(createTimeValues, endTimeValues);
            reportData.put("started", normalizedValues.getLeft());
            reportData.put("completed", normalizedValues.getRight());
        }
        
        return reportData;
    }
    
    /**
     * Maps the interval for the range to an axis type: a span of 10 days gives "date_day", 90 days
     * gives "date_month" and 600 days gives "date_year".
     */
    protected String getAxisType(Date startDate, Date endDate) {
        DateHistogramInterval interval = determineDateInterval(startDate, endDate);
        if (DateHistogramInterval.MONTH.equals(interval)) {
            return "date_month";
        } else if (DateHistogramInterval.YEAR.equals(interval)) {
            return "date_year";
        }
        return "date_day";
    }
    
    /**
     * The data map is a HashMap, so slices come out in no defined order and the query's ordering
     * by total duration is not kept.
     */
    protected void generateActivityDurationPieChart(ReportDataRepresentation reportData, SearchResponse searchResponse) {
        
        Map<String, Double> activityDurationData = getActivityDurationData(searchResponse);
        PieChartDataRepresentation activityDurationPieChart = createActivityDurationPieChart(activityDurationData);
        
        reportData.addReportDataElement(activityDurationPieChart);
    }
    
    /**
     * Each map entry becomes one slice, named by activity and sized by its total duration after
     * conversion to hours.
     */
    protected PieChartDataRepresentation createActivityDurationPieChart(Map<String, Double> activitiDurationData) {
        PieChartDataRepresentation pieChart = new PieChartDataRepresentation();
        pieChart.setTitle("Process steps total time");
        pieChart.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.ACTIVITY-DURATION-CHART-TITLE");
        pieChart.setDescriptionKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.ACTIVITY-DURATION-CHART-DESCRIPTION");
        
        for (String activitiDuration : activitiDurationData.keySet()) {
            pieChart.add(activitiDuration, activitiDurationData.get(activitiDuration));
        }
        return pieChart;
    }
    
    /**
     * Returns an empty map for a null response and skips buckets without the stats
     * sub-aggregation; each value is the summed duration passed through convertToHours.
     */
    protected Map<String, Double> getActivityDurationData(SearchResponse searchResponse) {
        Map<String, Double> reportData = new HashMap<>();
        if (searchResponse == null) {
            return reportData;
        }
        
        Aggregations aggregations = searchResponse.getAggregations();
        Terms termsAggregation = (Terms) aggregations.get(AGGREGATION_ACTIVITY_NAME_TERM);
        if (termsAggregation != null) {
            for (Terms.Bucket termsBucket : termsAggregation.getBuckets()) {
                ExtendedStats stats = (ExtendedStats) termsBucket.getAggregations().get(AGGREGATION_STATISTICS);
                if (stats != null) {
                    reportData.put(termsBucket.getKeyAsString(), ReportingDataUtil.convertToHours(stats.getSum()));
                }
            }
        }
        
        return reportData;
    }
    
    /**
     * Goes through getActivityDurationTableData, whose LinkedHashMap keeps the buckets'
     * largest-sum-first order in the rows.
     */
    protected void generateActivityDurationTable(ReportDataRepresentation reportData, SearchResponse searchResponse) {
        Map<String, ExtendedStats> activityDurationTableData = getActivityDurationTableData(searchResponse);
        TableDataRepresentation generateActivityDurationTable = createActivityDurationTable(activityDurationTableData);      
        
        reportData.addReportDataElement(generateActivityDurationTable);
    }
    
    /**
     * Rows are built straight from the buckets, so they keep the query's order by summed duration,
     * largest first. createActivityDurationTable, which generate uses, carries a different title.
     */
    protected TableDataRepresentation generateActivityDurationTable(SearchResponse searchResponse) {
        
        TableDataRepresentation tableData = new TableDataRepresentation();
        tableData.setTitle("Activity duration details");
        tableData.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.ACTIVITY-DURATION-TABLE-TITLE");
        tableData.setDescriptionKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.ACTIVITY-DURATION-TABLE-DESCRIPTION");
        tableData.setColumnNames(Arrays.asList("Activity", "Count", "Sum", "Min duration", "Max duration", "Average duration", "Stddev duration"));
        tableData.setColumnNameKeys(Arrays.asList("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.ACTIVITY-DURATION-TABLE-ACTIVITY",
                        "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.COUNT",
                        "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SUM",
                        "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.MIN-DURATION",
                        "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.MAX-DURATION",
                        "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.AVERAGE",
                        "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.STDDEV"));
        tableData.setColumnsCentered(Arrays.asList(false, true, true, true, true, true, true));
        
        // No null check here, so a failed search passed in as null throws instead of giving an
        // empty table.
        Aggregations aggregations = searchResponse.getAggregations();
        Terms termsAggregation = (Terms) aggregations.get(AGGREGATION_ACTIVITY_NAME_TERM);
        if (termsAggregation != null) {
            for (Terms.Bucket termsBucket : termsAggregation.getBuckets()) {
                ExtendedStats stats = (ExtendedStats) termsBucket.getAggregations().get(AGGREGATION_STATISTICS);
                if (stats != null) {
                    List<TableDataRepresentation.TableDataEntry> row = new ArrayList<>();
                    // The raw bucket key is used, while the map-based path uses getKeyAsString.
                    row.add(new SimpleValueTableDataEntry(termsBucket.getKey()));
                    row.add(new SimpleValueTableDataEntry(stats.getCount()));
                    row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stats.getSum())));
                    row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stats.getMin())));
                    row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stats.getMax())));
                    row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stats.getAvg())));
                    row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stats.getStdDeviation())));
                    tableData.addRow(row);
                }
            }
        }
        
        return tableData;
    }
    
    /**
     * Builds one seven-column row per map entry, in map iteration order, with every duration
     * column passed through convertToHours; each value must be non-null, which
     * getActivityDurationTableData ensures by skipping buckets without stats.
     */
    protected TableDataRepresentation createActivityDurationTable(Map<String, ExtendedStats> reportData) {
        TableDataRepresentation tableData = new TableDataRepresentation();
        tableData.setTitle("Activity durations");
        tableData.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.ACTIVITY-DURATION-TABLE-TITLE");
        tableData.setDescriptionKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.ACTIVITY-DURATION-TABLE-DESCRIPTION");
        tableData.setColumnNames(Arrays.asList("Activity", "Count", "Sum", "Min duration", "Max duration", "Average duration", "Stddev duration"));
        tableData.setColumnNameKeys(Arrays.asList("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.ACTIVITY-DURATION-TABLE-ACTIVITY",
                        "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.COUNT",
                        "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SUM",
                        "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.MIN-DURATION",
                        "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.MAX-DURATION",
                        "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.AVERAGE",
                        "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.STDDEV"));
        tableData.setColumnsCentered(Arrays.asList(false, true, true, true, true, true, true));
        
        for (String key : reportData.keySet()) {
            List<TableDataRepresentation.TableDataEntry> row = new ArrayList<>();
            ExtendedStats stat = reportData.get(key);
            row.add(new SimpleValueTableDataEntry(key));
            row.add(new SimpleValueTableDataEntry(stat.getCount()));
            row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stat.getSum())));
            row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stat.getMin())));
            row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stat.getMax())));
            row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stat.getAvg())));
            row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stat.getStdDeviation())));
            tableData.addRow(row);
        }
        
        return tableData;
    }
    
    protected Map<String, ExtendedStats> getActivityDurationTableData(SearchResponse searchResponse) {
        // Maps each activity name to its stats. Buckets without the stats sub-aggregation are
        // skipped, and iteration follows bucket order.
        Map<String, ExtendedStats> reportData = new LinkedHashMap<>();
        // A failed search yields an empty map, so the table gets its columns but no rows.
        if (searchResponse == null) {
            return reportData;
        }
        
        Aggregations aggregations = searchResponse.getAggregations();
        Terms termsAggregation = (Terms) aggregations.get(AGGREGATION_ACTIVITY_NAME_TERM);
        if (termsAggregation != null) {
            for (Terms.Bucket termsBucket : termsAggregation.getBuckets()) {
                ExtendedStats stats = (ExtendedStats) termsBucket.getAggregations().get(AGGREGATION_STATISTICS);
                if (stats != null) {
                    reportData.put(termsBucket.getKeyAsString(), stats);
                }
            }
        }
        
        return reportData;
    }
    
    /**
     * Collects each hit's source "id" field rather than the document id, in hit order; a hit
     * without that field adds null.
     */
    protected Collection<String> getProcessInstanceIds(SearchResponse slowProcessInstancesReponse) {
        List<String> ids = new ArrayList<>();
        if (slowProcessInstancesReponse == null) {
            return ids;
        }
        SearchHits searchHits = slowProcessInstancesReponse.getHits();
        for (Iterator<SearchHit> it = searchHits.iterator(); it.hasNext(); ) {
            SearchHit searchHit = it.next();
            ids.add((String) searchHit.getSourceAsMap().get("id"));
        }
        return ids;
    }
    
    /**
     * The first key found in this fixed order wins, and containsKey is tested rather than the
     * value. A document holding stringValue null and longValue 5 therefore returns null, and the
     * caller drops the variable.
     */
    protected Object getVariableValue(Map<String, Object> variableData) {
        if (variableData.containsKey("stringValue")) {
            return variableData.get("stringValue");
            
        } else if (variableData.containsKey("booleanValue")) {
            return variableData.get("booleanValue");
            
        } else if (variableData.containsKey("longValue")) {
            return variableData.get("longValue");
            
        } else if (variableData.containsKey("integerValue")) {
            return variableData.get("integerValue");
            
        } else if (variableData.containsKey("doubleValue")) {
            return variableData.get("doubleValue");
            
        } else if (variableData.containsKey("shortValue")) {
            return variableData.get("shortValue");
            
        } else if (variableData.containsKey("dateValue")) {
            // A Long is read as epoch milliseconds and a Date is returned unchanged; any other
            // type, such as an Integer or a String, is returned as it is.
            Object date = variableData.get("dateValue");
            if (date instanceof Date) {
                return date;
            } else if (date instanceof Long) {
                return new Date(((Long) date).longValue());
            }
            return date;
        } else if (variableData.containsKey("jsonValue")) {
            return variableData.get("jsonValue");
        }
        
        return null;
    }
    
    /**
     * Goes through the hit-ordered map, so master rows run from longest to shortest duration.
     */
    protected void generateSlowProcessInstancesTable(ReportDataRepresentation reportData, SearchResponse slowProcessInstancesReponse, Map<String, List<Pair<String, Object>>> processInstanceVariables) {
        Map<String, Map<String, Object>> slowProcessInstancesTableData = getSlowProcessInstancesTableData(slowProcessInstancesReponse);
        MasterDetailTableDataRepresentation slowProcessInstancesTable = createSlowProcessInstancesTable(slowProcessInstancesTableData, processInstanceVariables);
        
        reportData.addReportDataElement(slowProcessInstancesTable);
    }
    
    /**
     * Keyed by the hit's document id, in hit order, so rows built from this map come slowest first.
     */
    protected Map<String, Map<String, Object>> getSlowProcessInstancesTableData(SearchResponse slowProcessInstancesReponse) {
        Map<String, Map<String, Object>> reportData = new LinkedHashMap<>();
        if (slowProcessInstancesReponse == null) {
            return reportData;
        }
        
        SearchHits searchHits = slowProcessInstancesReponse.getHits();
        for (Iterator<SearchHit> it = searchHits.iterator(); it.hasNext(); ) {
            SearchHit searchHit = it.next();
            // The value is the hit's full source map, from which the table reads duration, id and
            // businessKey.
            reportData.put(searchHit.getId(), searchHit.getSourceAsMap());
        }
        
        return reportData;
    }
    
    /**
     * For each entry this adds one master row and then one detail table, even an empty one, so the
     * number of rows and the number of detail tables always stay equal.
     */
    protected MasterDetailTableDataRepresentation createSlowProcessInstancesTable(Map<String, Map<String, Object>> reportData, 
                    Map<String, List<Pair<String, Object>>> processInstanceVariables) {
        MasterDetailTableDataRepresentation tableData = new MasterDetailTableDataRepresentation();
        tableData.setTitle("Slowest process instances");
        tableData.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-TITLE");
        tableData.setDescriptionKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-DESCRIPTION");
        
        tableData.setShowRowIndex(true);
        tableData.setColumnNames(Arrays.asList("Duration", "Internal ID", "Business key"));
        tableData.setColumnNameKeys(Arrays.asList("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-ACTIVITI-DURATION",
                        "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-ID",
                        "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-BUSINESS-KEY"));
        tableData.setColumnsCentered(Arrays.asList(false, false, false, false, false));
        
        for (String reportVal : reportData.keySet()) {
            Map<String, Object> source = reportData.get(reportVal);
            
            List<TableDataRepresentation.TableDataEntry> row = new ArrayList<TableDataRepresentation.TableDataEntry>(2);
            // Duration is cast to Number and passed through convertToHours; the table shows it in
            // hours.
            row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours((Number) source.get("duration"))));
            
            // The source "id" both fills the column and looks up the variables, so the table lines
            // up only if the variable documents' processInstanceId holds the same value.
            String processInstanceId = (String) source.get("id");
            row.add(new SimpleValueTableDataEntry(processInstanceId));
            row.add(new SimpleValueTableDataEntry(source.get("businessKey")));
            tableData.addRow(row);
            
            TableDataRepresentation detailTableData = new TableDataRepresentation();
            detailTableData.setTitle("Variables");
            detailTableData.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-VARIABLES");
            detailTableData.setColumnNames(Arrays.asList("Variable name", "Variable value"));
            detailTableData.setColumnNameKeys(Arrays.asList("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-VARIABLE-NAME",
                        "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-VARIABLE-VALUE"));
            
            // An instance with no fetched variables still gets its detail table, just with no
            // rows.
            if (processInstanceVariables.containsKey(processInstanceId)) {
                for (Pair<String, Object> variablePair : processInstanceVariables.get(processInstanceId)) {
                    List<TableDataRepresentation.TableDataEntry> detailRow = new ArrayList<TableDataRepresentation.TableDataEntry>(2);
                    detailRow.add(new SimpleValueTableDataEntry(variablePair.getLeft()));
                    detailRow.add(new SimpleValueTableDataEntry(variablePair.getRight()));
                    detailTableData.addRow(detailRow);
                }
            }
            tableData.addDetailTable(detailTableData);
        }
        
        return tableData;
    }
    
     /**
      * Builds the same master-detail layout straight from the hits, setting only translation keys
      * with no literal titles or column names. It has no null check on the response, so a failed
      * search passed in as null throws here.
      */
     protected MasterDetailTableDataRepresentation generateSlowProcessInstancesTable(SearchResponse slowProcessInstancesReponse, 
                    Map<String, List<Pair<String, Object>>> processInstanceVariables) {
        MasterDetailTableDataRepresentation tableData = new MasterDetailTableDataRepresentation();
        tableData.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-TITLE");
        tableData.setDescriptionKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-DESCRIPTION");
        
        tableData.setShowRowIndex(true);
        tableData.setColumnNameKeys(Arrays.asList("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-ACTIVITI-DURATION",
                        "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-ID",
                        "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-BUSINESS-KEY"));
        tableData.setColumnsCentered(Arrays.asList(false, false, false, false, false));
        
        SearchHits searchHits = slowProcessInstancesReponse.getHits();
        for (Iterator<SearchHit> it = searchHits.iterator(); it.hasNext(); ) {
            SearchHit searchHit = it.next();
            List<TableDataRepresentation.TableDataEntry> row = new ArrayList<TableDataRepresentation.TableDataEntry>(2);
            Map<String, Object> source = searchHit.getSourceAsMap();
            row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours((Number) source.get("duration"))));
            
            String processInstanceId = (String) source.get("id");
            row.add(new SimpleValueTableDataEntry(processInstanceId));
            row.add(new SimpleValueTableDataEntry(source.get("businessKey")));
            tableData.addRow(row);
            
            TableDataRepresentation detailTableData = new TableDataRepresentation();
            detailTableData.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-VARIABLES");
            detailTableData.setColumnNameKeys(Arrays.asList("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-VARIABLE-NAME",
                        "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-VARIABLE-VALUE"));
            
            if (processInstanceVariables.containsKey(processInstanceId)) {
                for (Pair<String, Object> variablePair : processInstanceVariables.get(processInstanceId)) {
                    List<TableDataRepresentation.TableDataEntry> detailRow = new ArrayList<TableDataRepresentation.TableDataEntry>(2);
                    detailRow.add(new SimpleValueTableDataEntry(variablePair.getLeft()));
                    detailRow.add(new SimpleValueTableDataEntry(variablePair.getRight()));
                    detailTableData.addRow(detailRow);
                }
            }
            tableData.addDetailTable(detailTableData);
        }
        
        return tableData;
    }
     
    /**
     * Appends four rows to data: a title, a header of activity names, a matching row of total
     * hours and a row holding only "\n". Header and values come from the same key iteration, so
     * each value sits under its activity, although that order is not the order of the buckets.
     */
    protected void addActivityDurationReport(List<String[]> data, SearchResponse searchResponse) {
        Map<String, Double> activityDurationData = getActivityDurationData(searchResponse);
        createActivityDurationReport(data, activityDurationData);
    }

    protected void createActivityDurationReport(List<String[]> data, Map<String, Double> activityDurationData) {
        List<String> headerList = new ArrayList<String>();
        List<String> valueList = new ArrayList<String>();
        for (String reportVal : activityDurationData.keySet()) {
            headerList.add(reportVal);
            // Converts the hour value with toString, so it must be non-null.
            valueList.add(activityDurationData.get(reportVal).toString());
        }
        String[] titleReport = { "Process steps total time" };
        data.add(titleReport);
        String[] header = headerList.toArray(new String[headerList.size()]);
        String[] value = valueList.toArray(new String[valueList.size()]);
        String[] carriageReturn = { "\n" };
        data.add(header);
        data.add(value);
        data.add(carriageReturn);
    }

    /**
     * Rows follow the LinkedHashMap from getActivityDurationTableData, so the export keeps the
     * largest-total-first order.
     */
    protected void addActivityDurationTableReport(List<String[]> data,  SearchResponse searchResponse) {
        Map<String, ExtendedStats> activityDurationTableData = getActivityDurationTableData(searchResponse);
        createActivityDurationTableReport(data, activityDurationTableData);
    }

    protected void createActivityDurationTableReport(List<String[]> data, Map<String, ExtendedStats> activityDurationTableData) {
        List<String[]> valueDetailList = new ArrayList<String[]>();
        for (String activityName : activityDurationTableData.keySet()) {
            List<String> valueDefDetailList = new ArrayList<String>();
            ExtendedStats stat = activityDurationTableData.get(activityName);
            valueDefDetailList.add(activityName);
            // String concatenation turns each number into text and turns a null into "null".
            valueDefDetailList.add("" + stat.getCount());
            valueDefDetailList.add("" + ReportingDataUtil.convertToHours(stat.getSum()));
            valueDefDetailList.add("" + ReportingDataUtil.convertToHours(stat.getMin()));
            valueDefDetailList.add("" + ReportingDataUtil.convertToHours(stat.getMax()));
            valueDefDetailList.add("" + ReportingDataUtil.convertToHours(stat.getAvg()));
            valueDefDetailList.add("" + ReportingDataUtil.convertToHours(stat.getStdDeviation()));
            String[] valueArray = valueDefDetailList.toArray(new String[valueDefDetailList.size()]);
            valueDetailList.add(valueArray);

        }
        String[] titleReport = { "Activity duration details" };
        String[] headerDefDetail = { "Activity", "Count", "Sum", "Min. duration", "Max. duration", "Average", "Standard deviation" };
        String[] carriageReturn = { "\n" };

        data.add(titleReport);
        data.add(headerDefDetail);
        data.addAll(valueDetailList);
        data.add(carriageReturn);
    }

    /**
     * Appends the slow-instance rows, longest duration first, followed by a title, header and "\n"
     * separator as in the other exports.
     */
    protected void addSlowProcessInstancesTableReport(List<String[]> data, SearchResponse searchResponse) {
        Map<String, Map<String, Object>> slowProcessInstancesTableData = getSlowProcessInstancesTableData(searchResponse);
        createSlowProcessInstancesTableReport(data, slowProcessInstancesTableData);
    }
    
    protected void createSlowProcessInstancesTableReport(List<String[]> data, Map<String, Map<String, Object>> slowProcessInstancesTableData) {
        List<String[]> valueDetailList = new ArrayList<String[]>();
        // Rows follow the map's order, which is slowest first when the map comes from
        // getSlowProcessInstancesTableData.
        for (String reportVal : slowProcessInstancesTableData.keySet()) {
            List<String> valueDefDetailList = new ArrayList<String>();
            Map<String, Object> source = slowProcessInstancesTableData.get(reportVal);
            valueDefDetailList.add("" + ReportingDataUtil.convertToHours((Number) source.get("duration")));
            // A missing id is written as the text "null", while a missing business key is written
            // as an empty string just below.
            valueDefDetailList.add("" + (String) source.get("id"));
            String businessKey = "";
            if (source.get("businessKey") != null) {
                businessKey = "" + source.get("businessKey");
            }
            valueDefDetailList.add(businessKey);
            String[] valueArray = valueDefDetailList.toArray(new String[valueDefDetailList.size()]);
            valueDetailList.add(valueArray);
        }
        String[] titleReport = { "Slowest process instances" };
        String[] headerDefDetail = { "Duration", "Internal Id", "Business Key" };
        String[] carriageReturn = { "\n" };

        data.add(titleReport);
        data.add(headerDefDetail);
        data.addAll(valueDetailList);
        data.add(carriageReturn);
    }

    /**
     * Reads status, definition id and fetch size from the map and widens the date range to whole
     * days before querying. A fetch-size value that is not an Integer throws ClassCastException
     * here, outside the query's try block.
     */
    protected SearchResponse getExecuteProcessInstanceDurationQuery(AnalyticsClient analyticsClient, ReportingIndexManager indexManager, User currentUser, Map<String, Object> parameterMap) {
        String status = (String) parameterMap.get("status");
        String processDefinitionId = (String) parameterMap.get(PARAM_PROCESSDEFINITION_ID);
        Integer nrOfSlowProcessInstancesToDisplay = (Integer) parameterMap.get(PARAM_SLOW_PROCESS_INSTANCE_INTEGER);
        Date startOfStartDate = getStartDate(parameterMap);
        Date endOfEndDate = getEndDate(parameterMap);

        return executeProcessInstanceDurationQuery(analyticsClient, indexManager, currentUser, processDefinitionId, startOfStartDate, endOfEndDate, nrOfSlowProcessInstancesToDisplay, status);
    }

    /**
     * Uses the same keys and day-widened dates as the instance query, so both searches cover the
     * same documents by definition, status and time range.
     */
    protected SearchResponse getExecuteActivityDurationQuery(AnalyticsClient analyticsClient, ReportingIndexManager indexManager, User currentUser, Map<String, Object> parameterMap) {
        String status = (String) parameterMap.get("status");
        String processDefinitionId = (String) parameterMap.get(PARAM_PROCESSDEFINITION_ID);

        Date startOfStartDate = getStartDate(parameterMap);
        Date endOfEndDate = getEndDate(parameterMap);
        return executeActivityDurationQuery(analyticsClient, indexManager, currentUser, processDefinitionId, startOfStartDate, endOfEndDate, status);
    }

    /**
     * Reads the "startDate" string from the dateRange map, parses it as ISO-8601 and moves it to
     * the start of that day, so a 14:30 start still includes everything from that day.
     */
    @SuppressWarnings("unchecked")
    protected Date getStartDate(Map<String, Object> parameterMap) {
        Map<String, String> dateRange = (Map<String, String>) parameterMap.get(PARAM_DATE_RANGE);
        Date startDate = ISO8601Utils.parse(dateRange.get("startDate"));
        return ReportingDataUtil.getStartOfDay(startDate);
    }

    @SuppressWarnings("unchecked")
    protected Date getEndDate(Map<String, Object> parameterMap) {
        Map<String, String> dateRange = (Map<String, String>) parameterMap.get(PARAM_DATE_RANGE);
        Date endDate = ISO8601Utils.parse(dateRange.get("endDate"));
        return ReportingDataUtil.getEndOfDay(endDate);
    }
}
