/*
 * Builds a heat map report of how much time and how many runs each activity of one process
 * definition took, using Elasticsearch aggregations over activity records. generate drives the
 * main path. getExecutionQuery reads the process definition, date range and status from the
 * parameter map and runs one terms aggregation per activityId, each with extended duration
 * statistics. getHeatMapData turns the buckets into ActivitiDetails, dropping events, gateways and
 * subprocesses unless type filtering asks for every element, and createHeatMap then scales each
 * metric between its minimum and maximum over the kept activities to a 0 to 100 score. A second
 * generateHeatMap overload computes the same maps inline, and generateActivityDurationTable lays
 * out the same buckets as a table.
 */
package com.welvaren.service.reporting;

import com.welvaren.domain.reporting.Parameter;
import com.welvaren.domain.reporting.ParametersDefinition;
import com.welvaren.domain.reporting.ProcessDefinitionHeatMap;
import com.welvaren.domain.reporting.ReportDataRepresentation;
import com.welvaren.domain.reporting.ReportingDataUtil;
import com.welvaren.domain.reporting.TableDataRepresentation;
import com.welvaren.domain.reporting.TableDataRepresentation.SimpleValueTableDataEntry;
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

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.Event;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.Gateway;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.engine.ProcessEngine;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.FilteredQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.elasticsearch.search.aggregations.metrics.stats.extended.ExtendedStats;
import org.elasticsearch.search.aggregations.metrics.stats.extended.ExtendedStatsBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The annotation value names the Spring bean after ID, so the generator can be looked up by that
 * string.
 */
@Component(ProcessDefinitionHeatMapReportGenerator.ID)
public class ProcessDefinitionHeatMapReportGenerator extends BaseReportGenerator {
    private static final Logger logger = LoggerFactory.getLogger(ProcessDefinitionHeatMapReportGenerator.class);

    public static final String ID = "report.generator.processinstance.heatmap";

    public static final String PARAM_PROCESSDEFINITION_ID = "processDefinitionId";
    public static final String PARAM_DATE_RANGE = "dateRange";
    public static final String PARAM_TYPE_FILTERING = "typeFiltering";

    /**
     * These names link building and reading the query: executeActivityDurationQuery creates the
     * aggregations under them, and both generateHeatMap overloads and
     * generateActivityDurationTable fetch them back by the same names, which return null if the
     * names differ, leaving no rows.
     */
    private static final String AGGREGATION_ACTIVITY_NAME_TERM = "activityNameTerm";
    private static final String AGGREGATION_STATISTICS = "statistics";

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String getName() {
        return "Process definition heat map";
    }

    @Override
    public String getTitleKey() {
        return "REPORTING.DEFAULT-REPORTS.PROCESS-HEAT-MAP.TITLE";
    }

    @Override
    public String getType() {
        return "report";
    }

    @Override
    public String getParameters(ObjectMapper objectMapper, Map<String, Object> parameterValues) {
        ParametersDefinition paramDef = new ParametersDefinition();
        paramDef.getParameters().add(createProcessDefinitionParameter(parameterValues.get(PARAM_PROCESSDEFINITION_ID)));
        paramDef.getParameters().add(createDateRangeParameter(parameterValues.get(PARAM_DATE_RANGE)));
        paramDef.getParameters().add(createDateIntervalParameter(parameterValues.get(PARAM_TYPE_FILTERING)));

        // The status parameter is read back under the literal key "status" in getExecutionQuery,
        // so both places must keep that same key.
        paramDef.getParameters().add(createProcessStatusParameter(parameterValues.get("status")));
        try {
            return objectMapper.writeValueAsString(paramDef);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /**
     * Executes the query, against the given index, that returns aggregated data on how the activities for a given process definition perform,
     * filtered by date range and status.
     */
    protected SearchResponse executeActivityDurationQuery(Client esClient, String reportIndexPrefix, String processDefinitionId, Date start, Date end, String status) {
        SearchResponse response = null;
        try {
            // One bucket per distinct activityId; in this Elasticsearch API size(0) returns every
            // term rather than only the top ones. Buckets are sorted by the descending sum of
            // duration, so activities with the most total time come first. The extended stats
            // sub-aggregation supplies the count, sum, min, max, avg and standard deviation that
            // the later steps read.
            SearchRequestBuilder activityDurationQuery = createBaseQuery(esClient, reportIndexPrefix, processDefinitionId, start, end, status)
                    .addAggregation(new TermsBuilder(AGGREGATION_ACTIVITY_NAME_TERM)
                            .field("activityId")
                            .size(0)
                            .order(Terms.Order.aggregation(AGGREGATION_STATISTICS, "sum", false))
                            .subAggregation(new ExtendedStatsBuilder(AGGREGATION_STATISTICS)
                                    .field("duration")));
            // execute().get() blocks until the search finishes; any exception is logged and null
            // is returned, so callers must handle a null response.
            response = activityDurationQuery.execute().get();

        } catch (Exception e) {
            logger.warn("Could not execute activity duration query", e);
        }
        return response;
    }

    /**
     * Searches the index named by reportIndexPrefix, document type process-instance-activities,
     * matching processDefinitionId exactly and timeStamp between start and end with both ends
     * inclusive. The base class's applyStatusProcessFilter receives that range filter together
     * with status and returns the filter that is applied.
     */
    protected SearchRequestBuilder createBaseQuery(Client esClient, String reportIndexPrefix, String processDefinitionId, Date start, Date end, String status) {
        return esClient.prepareSearch(reportIndexPrefix)
                .setTypes("process-instance-activities")
                .setQuery(new FilteredQueryBuilder(new TermQueryBuilder("processDefinitionId", processDefinitionId),
                        applyStatusProcessFilter(FilterBuilders.rangeFilter("timeStamp").gte(start).lte(end),
                                status)));
    }

    /**
     * Builds the heat map from the aggregated data returned by {@link #executeActivityDurationQuery(Client, String, String, Date, Date, String)}.
     */
    protected void generateHeatMap(ReportDataRepresentation result, SearchResponse response, ProcessEngine processEngine, String processDefinitionId, Boolean showAllFlowElements) {

        // The model is used only to find element types when showAllFlowElements is false; if it is
        // null, no activity is skipped.
        BpmnModel bpmnModel = processEngine.getRepositoryService().getBpmnModel(processDefinitionId);

        Map<String, Double> activityDurationMap = new HashMap<>();
        Map<String, Long> activityCountMap = new HashMap<>();
        Map<String, Double> activityAverageMap = new HashMap<>();

        // Minimums start at Double.MAX_VALUE so the first kept activity replaces them; maximums
        // start at 0, so a maximum never falls below zero.
        double minDuration = Double.MAX_VALUE;
        double minCount = Double.MAX_VALUE;
        double minAverage = Double.MAX_VALUE;

        double maxDuration = 0d;
        double maxCount = 0d;
        double maxAverage = 0d;

        // This overload reads the aggregations without a null check, so response must not be null,
        // unlike the map-based path through getHeatMapData.
        Aggregations aggregations = response.getAggregations();
        Terms termsAggregation = aggregations.get(AGGREGATION_ACTIVITY_NAME_TERM);
        if (termsAggregation != null) {
            for (Terms.Bucket termBucket : termsAggregation.getBuckets()) {
                ExtendedStats statsAggregation = termBucket.getAggregations().get(AGGREGATION_STATISTICS);

                if (statsAggregation != null) {
                    String activityId = termBucket.getKey();
                    boolean skipCurrentFlowElement = false;

                    // Comparing the Boolean with false unboxes it, so showAllFlowElements must not
                    // be null here. An activityId that is not in the model yields a null element,
                    // which fails every instanceof test and is kept.
                    if (showAllFlowElements == false && bpmnModel != null) {
                        FlowElement flowElement = bpmnModel.getFlowElement(activityId);
                        if (flowElement instanceof Event || flowElement instanceof Gateway || flowElement instanceof SubProcess) {
                            skipCurrentFlowElement = true;
                        }
                    }

                    if (skipCurrentFlowElement == false) {
                        // Sum and average both go through ReportingDataUtil.convertToHours, while
                        // the count stays a raw number of runs.
                        double duration = ReportingDataUtil.convertToHours(statsAggregation.getSum());
                        activityDurationMap.put(activityId, duration);
                        if (duration < minDuration) {
                            minDuration = duration;
                        }
                        if (duration > maxDuration) {
                            maxDuration = duration;
                        }

                        long countAggregated = statsAggregation.getCount();
                        activityCountMap.put(activityId, countAggregated);
                        if (countAggregated < minCount) {
                            minCount = countAggregated;
                        }
                        if (countAggregated > maxCount) {
                            maxCount = countAggregated;
                        }

                        double averageAggregated = ReportingDataUtil.convertToHours(statsAggregation.getAvg());
                        activityAverageMap.put(activityId, averageAggregated);
                        if (averageAggregated < minAverage) {
                            minAverage = averageAggregated;
                        }
                        if (averageAggregated > maxAverage) {
                            maxAverage = averageAggregated;
                        }
                    }
                }
            }
        }

        Map<String, Number> durationPercentageMap = new HashMap<>();
        Map<String, Number> countPercentageMap = new HashMap<>();
        Map<String, Number> averagePercentageMap = new HashMap<>();

        // Each metric is scaled linearly between its minimum and maximum, and the int cast
        // truncates. For example, with durations 2, 6 and 10, the value 6 gives 100 × (6 − 2) /
        // (10 − 2) = 50, 2 gives 0 and 10 gives 100. With a single activity, min equals max, the
        // division is 0/0 = NaN, and casting NaN to int gives 0.
        for (String activityId : activityDurationMap.keySet()) {

            Double duration = activityDurationMap.get(activityId);
            int durationPercentage = 0;
            // A value of zero or less keeps the default 0 and skips the formula entirely.
            if (duration > 0) {
                durationPercentage = (int) (100d * (duration - minDuration) / (maxDuration - minDuration));
            }
            durationPercentageMap.put(activityId, durationPercentage);

            Long count = activityCountMap.get(activityId);
            int countPercentage = 0;
            if (count > 0) {
                countPercentage = (int) (100d * ((double) count - minCount) / (maxCount - minCount));
            }
            countPercentageMap.put(activityId, countPercentage);

            Double average = activityAverageMap.get(activityId);
            int averagePercentage = 0;
            if (average > 0) {
                averagePercentage = (int) (100d * (average - minAverage) / (maxAverage - minAverage));
            }
            averagePercentageMap.put(activityId, averagePercentage);
        }

        // This overload sets both a literal title and the title key.
        ProcessDefinitionHeatMap heatMap = new ProcessDefinitionHeatMap(processDefinitionId);
        heatMap.setTotalTimeValues(activityDurationMap);
        heatMap.setTotalTimePercentages(durationPercentageMap);
        heatMap.setTotalCountValues(activityCountMap);
        heatMap.setTotalCountsPercentages(countPercentageMap);
        heatMap.setAvgTimeValues(activityAverageMap);
        heatMap.setAvgTimePercentages(averagePercentageMap);
        heatMap.setTitle("Process Definition heat Map");
        heatMap.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-HEAT-MAP.TITLE");

        result.addReportDataElement(heatMap);
    }

    /**
     * Each Parameter gets the id that parameterValues is keyed by, a message key for its label, a
     * type name and the supplied default.
     */
    protected Parameter createProcessDefinitionParameter(Object defaultValue) {
        return new Parameter(PARAM_PROCESSDEFINITION_ID, null, "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.PROCESS-DEFINITION", "processDefinition", defaultValue);
    }

    protected Parameter createDateRangeParameter(Object defaultValue) {
        return new Parameter(PARAM_DATE_RANGE, null, "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.DATE-RANGE", "dateRange", defaultValue);
    }

    /**
     * Builds the boolean typeFiltering parameter, which isAllType reads back to decide whether
     * events, gateways and subprocesses stay in the map.
     */
    protected Parameter createDateIntervalParameter(Object defaultValue) {
        return new Parameter(PARAM_TYPE_FILTERING, null, "REPORTING.DEFAULT-REPORTS.PROCESS-HEAT-MAP.TYPE-FILTERING", "boolean", defaultValue);
    }

    @Override
    public ReportDataRepresentation generate(ProcessEngine processEngine, Client esClient, String reportIndexPrefix, UserCache userCache, ObjectMapper objectMapper, Map<String, Object> parameterValues) {
        // If the query fails, getExecutionQuery yields null, getHeatMapData returns an empty list,
        // and the result still gets a heat map whose maps are all empty.
        ReportDataRepresentation result = new ReportDataRepresentation();

        // Execute aggregation query
        SearchResponse activityDurationResponse = getExecutionQuery(esClient, reportIndexPrefix, parameterValues);

        // Build the heat map from the aggregated data
        generateHeatMap(result, activityDurationResponse, processEngine, parameterValues);

        return result;
    }

    protected SearchResponse getExecutionQuery(Client esClient, String reportIndexPrefix, Map<String, Object> parameterValues) {
        // The casts need the id and status to be Strings or null; any other type throws
        // ClassCastException.
        String processDefinitionId = (String) parameterValues.get(PARAM_PROCESSDEFINITION_ID);
        String status = (String) parameterValues.get("status");

        Date start = getStartDate(parameterValues);
        Date end = getEndDate(parameterValues);

        // Start and end are snapped to the start and end of their days again, after getStartDate
        // and getEndDate already did so, so the range covers whole days from the first selected
        // day to the last.
        Date startOfStartDate = ReportingDataUtil.getStartOfDay(start);
        Date endOfEndDate = ReportingDataUtil.getEndOfDay(end);

        return executeActivityDurationQuery(esClient, reportIndexPrefix, processDefinitionId, startOfStartDate, endOfEndDate, status);
    }

    protected void generateHeatMap(ReportDataRepresentation result,
                                   SearchResponse response,
                                   ProcessEngine processEngine,
                                   Map<String, Object> parameterValues) {
        String processDefinitionId = (String) parameterValues.get(PARAM_PROCESSDEFINITION_ID);
        Boolean showAllFlowElements = isAllType(parameterValues);
        List<ActivitiDetails> activityDetailsList = getHeatMapData(response, processEngine, processDefinitionId, showAllFlowElements);

        ProcessDefinitionHeatMap heatMap = createHeatMap(activityDetailsList, processDefinitionId);

        result.addReportDataElement(heatMap);
    }

    protected ProcessDefinitionHeatMap createHeatMap(List<ActivitiDetails> activityDetailsList,
                                                     String processDefinitionId) {
        Map<String, Double> activityDurationMap = new HashMap<>();
        Map<String, Long> activityCountMap = new HashMap<>();
        Map<String, Double> activityAverageMap = new HashMap<>();

        Map<String, Number> durationPercentageMap = new HashMap<>();
        Map<String, Number> countPercentageMap = new HashMap<>();
        Map<String, Number> averagePercentageMap = new HashMap<>();

        // calculatePercentages fills in the percentage fields of each element in place and returns
        // the same list.
        activityDetailsList = calculatePercentages(activityDetailsList);

        // Buckets of a terms aggregation have distinct keys, so no map entry overwrites another.
        for (ActivitiDetails statDetail : activityDetailsList) {

            activityDurationMap.put(statDetail.getActivityId(), statDetail.getTotalTime());
            durationPercentageMap.put(statDetail.getActivityId(), statDetail.getTotalTimePercentage());

            activityCountMap.put(statDetail.getActivityId(), statDetail.getCount());
            countPercentageMap.put(statDetail.getActivityId(), statDetail.getTotalCountPercentage());

            activityAverageMap.put(statDetail.getActivityId(), statDetail.getAverage());
            averagePercentageMap.put(statDetail.getActivityId(), statDetail.getAvgPercentage());
        }

        ProcessDefinitionHeatMap heatMap = new ProcessDefinitionHeatMap(processDefinitionId);
        heatMap.setTotalTimeValues(activityDurationMap);
        heatMap.setTotalTimePercentages(durationPercentageMap);
        heatMap.setTotalCountValues(activityCountMap);
        heatMap.setTotalCountsPercentages(countPercentageMap);
        heatMap.setAvgTimeValues(activityAverageMap);
        heatMap.setAvgTimePercentages(averagePercentageMap);
        // Only the title key is set here, unlike the inline overload, which also sets a literal
        // title.
        heatMap.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-HEAT-MAP.TITLE");
        return heatMap;
    }

    protected List<ActivitiDetails> getHeatMapData(SearchResponse response, ProcessEngine processEngine, String processDefinitionId, Boolean showAllFlowElements) {

        BpmnModel bpmnModel = processEngine.getRepositoryService().getBpmnModel(processDefinitionId);
        List<ActivitiDetails> activityDetailsList = new ArrayList<>();
        if (response == null) {
            return activityDetailsList;
        }

        Aggregations aggregations = response.getAggregations();
        Terms termsAggregation = aggregations.get(AGGREGATION_ACTIVITY_NAME_TERM);
        if (termsAggregation != null) {
            for (Terms.Bucket termBucket : termsAggregation.getBuckets()) {
                ExtendedStats statsAggregation = termBucket.getAggregations().get(AGGREGATION_STATISTICS);

                if (statsAggregation != null) {
                    String activityId = termBucket.getKey();

                    // The call returns true when the activity should be kept; see
                    // isEnabledFiltering.
                    if (isEnabledFiltering(showAllFlowElements, bpmnModel, activityId)) {
                        double duration = ReportingDataUtil.convertToHours(statsAggregation.getSum());
                        long count = statsAggregation.getCount();
                        double average = ReportingDataUtil.convertToHours(statsAggregation.getAvg());
                        // The activity name is the model element's name, or null when there is no
                        // model or the id has no element in it.
                        FlowElement flowElement = bpmnModel != null ? bpmnModel.getFlowElement(activityId) : null;

                        final ActivitiDetails activityDetails = new ActivitiDetails(activityId, flowElement != null ? flowElement.getName() : null, duration, count, average);
                        activityDetailsList.add(activityDetails);
                    }
                }
            }
        }
        return activityDetailsList;
    }

    /**
     * Returns false only when filtering is on (showAllFlowElements is false), a model exists, and
     * the element is an Event, Gateway or SubProcess. For example, with filtering on, a gateway id
     * gives false, while a user task id, or an id the model does not contain, gives true. A null
     * showAllFlowElements throws on unboxing.
     */
    protected boolean isEnabledFiltering(Boolean showAllFlowElements, BpmnModel bpmnModel, String activityId) {
        if (showAllFlowElements == false && bpmnModel != null) {
            FlowElement flowElement = bpmnModel.getFlowElement(activityId);
            if (flowElement instanceof Event || flowElement instanceof Gateway || flowElement instanceof SubProcess) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the minimum and maximum of each metric over the list. An empty list leaves each
     * minimum at Double.MAX_VALUE and each maximum at 0, which is harmless because
     * calculatePercentages then has no elements to scale. Counts are widened to double.
     */
    protected ActivitiStatistic getStatisticMinMax(List<ActivitiDetails> activityDetailsList) {
        double minDuration = Double.MAX_VALUE;
        double minCount = Double.MAX_VALUE;
        double minAverage = Double.MAX_VALUE;

        double maxDuration = 0d;
        double maxCount = 0d;
        double maxAverage = 0d;

        for (ActivitiDetails statDetail : activityDetailsList) {
            minDuration = Math.min(statDetail.getTotalTime(), minDuration);
            maxDuration = Math.max(statDetail.getTotalTime(), maxDuration);

            minCount = Math.min(statDetail.getCount(), minCount);
            maxCount = Math.max(statDetail.getCount(), maxCount);

            minAverage = Math.min(statDetail.getAverage(), minAverage);
            maxAverage = Math.max(statDetail.getAverage(), maxAverage);
        }

        ActivitiStatistic statistic = new ActivitiStatistic(minDuration, maxDuration, minCount, maxCount, minAverage, maxAverage);
        return statistic;
    }

    protected List<ActivitiDetails> calculatePercentages(List<ActivitiDetails> activityDetailsList) {

        ActivitiStatistic statisticMetrics = getStatisticMinMax(activityDetailsList);

        for (ActivitiDetails activityDetail : activityDetailsList) {
            int durationPercentage = calculatePercentage(activityDetail.getTotalTime(), statisticMetrics.getMinTotalTime(), statisticMetrics.getMaxTotalTime());
            activityDetail.setTotalTimePercentage(durationPercentage);

            // getCount returns a long, which can box only to Long, so this call picks the Long
            // overload of calculatePercentage; the time values are doubles and pick the Double
            // overload.
            int countPercentage = calculatePercentage(activityDetail.getCount(), statisticMetrics.getMinCount(), statisticMetrics.getMaxCount());
            activityDetail.setCountPercentage(countPercentage);

            int averagePercentage = calculatePercentage(activityDetail.getAverage(), statisticMetrics.getMinAvgTime(), statisticMetrics.getMaxAvgTime());
            activityDetail.setAvgPercentage(averagePercentage);
        }

        return activityDetailsList;
    }

    protected void generateActivityDurationTable(ReportDataRepresentation result, SearchResponse response) {
        // Produces one row per activity bucket, in bucket order, with the count and the converted
        // sum, min, max, average and standard deviation; the first column is the raw activityId,
        // not a display name.
        TableDataRepresentation tableData = new TableDataRepresentation();
        tableData.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.ACTIVITY-DURATION-TABLE-TITLE");
        tableData.setDescriptionKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.ACTIVITY-DURATION-TABLE-DESCRIPTION");
        result.addReportDataElement(tableData);

        tableData.setColumnNameKeys(Arrays.asList("Activity", "Count", "Sum", "Min duration", "Max duration", "Average duration", "Stddev duration"));
        tableData.setColumnNameKeys(Arrays.asList("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.ACTIVITY-DURATION-TABLE-ACTIVITY",
                "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.COUNT",
                "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SUM",
                "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.MIN-DURATION",
                "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.MAX-DURATION",
                "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.AVERAGE",
                "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.STDDEV"));
        // The flags match the seven columns by position.
        tableData.setColumnsCentered(Arrays.asList(false, true, true, true, true, true, true)); // Only activity column to be left aligned

        // The response is read without a null check, so it must not be null.
        Aggregations aggregations = response.getAggregations();
        Terms activityNameAggregation = aggregations.get(AGGREGATION_ACTIVITY_NAME_TERM);
        if (activityNameAggregation != null) {
            for (Terms.Bucket bucket : activityNameAggregation.getBuckets()) {
                ExtendedStats statsAggregation = bucket.getAggregations().get(AGGREGATION_STATISTICS);
                if (statsAggregation != null) {
                    List<TableDataRepresentation.TableDataEntry> row = new ArrayList<>();

                    row.add(new SimpleValueTableDataEntry(bucket.getKey())); // Activity

                    row.add(new SimpleValueTableDataEntry(statsAggregation.getCount())); // Count

                    row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(statsAggregation.getSum()))); // Sum
                    row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(statsAggregation.getMin()))); // Min duration
                    row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(statsAggregation.getMax()))); // Max duration
                    row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(statsAggregation.getAvg()))); // Average duration
                    row.add(new SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(statsAggregation.getStdDeviation()))); // Stddev duration

                    tableData.addRow(row);
                }
            }
        }
    }

    protected Date getEndDate(Map<String, Object> parameterValues) {
        // dateRange must be a map holding an ISO 8601 endDate string; the parsed date is moved to
        // the end of that day so the last day is fully included.
        Map<String, String> rangeValueMap = (Map<String, String>) parameterValues.get("dateRange");
        Date end = ISO8601Utils.parse(rangeValueMap.get("endDate"));
        end = ReportingDataUtil.getEndOfDay(end);
        return end;
    }

    protected Date getStartDate(Map<String, Object> parameterValues) {
        // Reads the startDate string from the same dateRange map and moves it to the start of its
        // day.
        Map<String, String> rangeValueMap = (Map<String, String>) parameterValues.get("dateRange");
        Date start = ISO8601Utils.parse(rangeValueMap.get("startDate"));
        start = ReportingDataUtil.getStartOfDay(start);
        return start;
    }

    /**
     * A missing typeFiltering value counts as false, meaning events, gateways and subprocesses are
     * filtered out; this never returns null, so the unboxing comparisons downstream are not
     * reached with null.
     */
    protected boolean isAllType(Map<String, Object> parameterValues) {
        final Boolean showAllFlowElements = (Boolean) parameterValues.get(PARAM_TYPE_FILTERING);
        if (showAllFlowElements == null) {
            return false;
        }
        return showAllFlowElements;
    }

    /**
     * Holds the minimum and maximum of each of the three metrics for one list. Counts are stored
     * as double so that calculatePercentage can use them with the same formula.
     */
    private class ActivitiStatistic {
        private double minTotalTime;
        private double maxTotalTime;
        private double minCount;
        private double maxCount;
        private double minAvgTime;
        private double maxAvgTime;

        public ActivitiStatistic(double minTotalTime,
                                 double maxTotalTime,
                                 double minCount,
                                 double maxCount,
                                 double minAvgTime,
                                 double maxAvgTime) {
            this.minTotalTime = minTotalTime;
            this.maxTotalTime = maxTotalTime;
            this.minCount = minCount;
            this.maxCount = maxCount;
            this.minAvgTime = minAvgTime;
            this.maxAvgTime = maxAvgTime;
        }

        public double getMinTotalTime() {
            return minTotalTime;
        }

        public void setMinTotalTime(double minTotalTime) {
            this.minTotalTime = minTotalTime;
        }

        public double getMaxTotalTime() {
            return maxTotalTime;
        }

        public void setMaxTotalTime(double maxTotalTime) {
            this.maxTotalTime = maxTotalTime;
        }

        public double getMinCount() {
            return minCount;
        }

        public void setMinCount(double minCount) {
            this.minCount = minCount;
        }

        public double getMaxCount() {
            return maxCount;
        }

        public void setMaxCount(double maxCount) {
            this.maxCount = maxCount;
        }

        public double getMinAvgTime() {
            return minAvgTime;
        }

        public void setMinAvgTime(double minAvgTime) {
            this.minAvgTime = minAvgTime;
        }

        public double getMaxAvgTime() {
            return maxAvgTime;
        }

        public void setMaxAvgTime(double maxAvgTime) {
            this.maxAvgTime = maxAvgTime;
        }
    }

    /**
     * Holds one bucket's raw values together with three percentages, which stay 0 until
     * calculatePercentages sets them from the list-wide minimums and maximums.
     */
    private class ActivitiDetails {
        private String activityId;
        private String activityName;
        private double totalTime;
        private long count;
        private double average;
        private int totalTimePercentage;
        private int countPercentage;
        private int avgPercentage;

        public ActivitiDetails(String activityId, String activityName, double totalTime, long count, double average) {
            this.activityId = activityId;
            this.activityName = activityName;
            this.totalTime = totalTime;
            this.count = count;
            this.average = average;
        }

        public String getActivityId() {
            return activityId;
        }

        public void setActivityId(String activityId) {
            this.activityId = activityId;
        }

        public String getActivityName() {
            return activityName;
        }

        public void setActivityName(String activityName) {
            this.activityName = activityName;
        }

        public double getTotalTime() {
            return totalTime;
        }

        public void setTotalTime(double totalTime) {
            this.totalTime = totalTime;
        }

        public long getCount() {
            return count;
        }

        public void setCount(long count) {
            this.count = count;
        }

        public double getAverage() {
            return average;
        }

        public void setAverage(double average) {
            this.average = average;
        }

        public int getTotalTimePercentage() {
            return totalTimePercentage;
        }

        public void setTotalTimePercentage(int totalTimePercentage) {
            this.totalTimePercentage = totalTimePercentage;
        }

        /**
         * Returns the countPercentage field that setCountPercentage sets; createHeatMap reads it
         * for the count percentage map.
         */
        public int getTotalCountPercentage() {
            return countPercentage;
        }

        public void setCountPercentage(int countPercentage) {
            this.countPercentage = countPercentage;
        }

        public int getAvgPercentage() {
            return avgPercentage;
        }

        public void setAvgPercentage(int avgPercentage) {
            this.avgPercentage = avgPercentage;
        }
    }

    /**
     * The formula gives 0 to 100 when value lies between min and max. For example, with min 1.5,
     * max 4.5 and value 3.0, it gives (int)(100 × 1.5 / 3.0) = 50. A value of zero or less returns
     * 0, and value equal to both min and max gives NaN, which the int cast turns into 0. Value
     * must not be null, because the comparison unboxes it.
     */
    protected int calculatePercentage(Double value, double min, double max) {
        int percentage = 0;
        if (value > 0) {
            percentage = (int) (100d * (value - min) / (max - min));
        }
        return percentage;
    }

    /**
     * Same scaling for counts; the value is widened to double before subtracting. For example,
     * counts with min 4 and max 12 give a count of 7 the score (int)(100 × 3 / 8) = 37.
     */
    protected int calculatePercentage(Long value, double min, double max) {
        int percentage = 0;
        if (value > 0) {
            percentage = (int) (100d * ((double) value - min) / (max - min));
        }
        return percentage;
    }
}
