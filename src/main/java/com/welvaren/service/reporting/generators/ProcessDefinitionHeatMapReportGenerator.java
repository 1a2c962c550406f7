/*
 * Builds a heat-map report for one process definition from per-activity duration statistics held
 * in a search index. generate calls getExecutionQuery for a date window, which runs a terms
 * aggregation keyed by activity id with extended duration stats in each bucket. The buckets become
 * ActivitiDetails, and events, gateways and subprocesses are dropped when a BPMN model is
 * available and the type-filtering flag is not true. Each kept activity's total time, count and
 * average time is then scaled to a 0–100 value between the smallest and largest seen, and
 * everything goes into one ProcessDefinitionHeatMap added to the report data. getParameters
 * describes the inputs this flow reads back from the parameter map.
 */
package com.welvaren.service.reporting.generators;

import com.welvaren.domain.idm.User;
import com.welvaren.domain.reporting.Parameter;
import com.welvaren.domain.reporting.ParametersDefinition;
import com.welvaren.domain.reporting.ProcessDefinitionHeatMap;
import com.welvaren.domain.reporting.ReportDataRepresentation;
import com.welvaren.domain.reporting.ReportingDataUtil;
import com.welvaren.domain.reporting.TableDataRepresentation;
import com.welvaren.service.api.ReportingIndexManager;
import com.welvaren.service.api.UserCache;
import com.welvaren.service.reporting.searchClient.AnalyticsClient;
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
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.ExtendedStats;
import org.elasticsearch.search.aggregations.metrics.ExtendedStatsAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component under ID, so the bean name and the value returned by getID are
 * the same string.
 */
@Component(value = ProcessDefinitionHeatMapReportGenerator.ID)
public class ProcessDefinitionHeatMapReportGenerator extends BaseReportGenerator {

    private static final Logger logger = LoggerFactory.getLogger(ProcessDefinitionHeatMapReportGenerator.class);

    public static final String ID = "report.generator.processinstance.heatmap";

    /**
     * Keys looked up in the parameter map passed to getParameters and generate; the same strings
     * become the names of the described parameters, so a rename must match what callers put in the
     * map.
     */
    public static final String PARAM_PROCESSDEFINITION_ID = "processDefinitionId";
    public static final String PARAM_DATE_RANGE = "dateRange";
    public static final String PARAM_TYPE_FILTERING = "typeFiltering";

    /**
     * Names of the outer terms aggregation and its stats sub-aggregation; the query builder and
     * every reader of the response look buckets up by these names, so they must stay in step.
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

    /**
     * Describes the four inputs of this report and serializes them with the given mapper; values
     * already present in parameterValues are passed into each Parameter, so a form can show the
     * current choice.
     */
    @Override
    public String getParameters(ObjectMapper objectMapper,
                                Map<String, Object> parameterValues) {
        ParametersDefinition parametersDefinition = new ParametersDefinition();
        parametersDefinition.getParameters()
            .add(createProcessDefinitionParameter(parameterValues.get(PARAM_PROCESSDEFINITION_ID)));
        parametersDefinition.getParameters().add(createDateRangeParameter(parameterValues.get(PARAM_DATE_RANGE)));
        parametersDefinition.getParameters().add(createDateIntervalParameter(parameterValues.get(PARAM_TYPE_FILTERING)));

        // this report can accept status as a parameter. If status chosen, process will be filtered by current status
        parametersDefinition.getParameters().add(createProcessStatusParameter(parameterValues.get("status")));

        // A serialization failure yields null instead of an exception, so callers must handle a
        // null description.
        try {
            return objectMapper.writeValueAsString(parametersDefinition);

        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /**
     * Sends one search against the user's process-instance-activities index and returns the raw
     * response. Any exception while building or sending is logged at warn level and turns into a
     * null return, which getHeatMapData treats as no data.
     */
    protected SearchResponse executeActivityDurationQuery(AnalyticsClient analyticsClient,
                                                          ReportingIndexManager reportingIndexManager,
                                                          User currentUser,
                                                          String processDefinitionId, Date startDate, Date endDate, String status) {
        SearchResponse response = null;
        try {
            SearchSourceBuilder source = createBaseQuery(processDefinitionId, startDate, endDate, status);

            // Buckets are keyed by activity id and ordered by the sum of durations in the stats
            // sub-aggregation, largest first; with no size set, the terms aggregation returns only
            // its default number of top buckets, so the costliest activities are the ones kept.
            TermsAggregationBuilder activityNameTerm = new TermsAggregationBuilder(AGGREGATION_ACTIVITY_NAME_TERM)
                .field("activityId.keyword").order(BucketOrder.aggregation(AGGREGATION_STATISTICS, "sum", false));

            // Extended stats over the duration field supply the count, sum, average, min, max and
            // standard deviation that are read later from each bucket.
            ExtendedStatsAggregationBuilder extendedStats =
                new ExtendedStatsAggregationBuilder(AGGREGATION_STATISTICS).field("duration");

            source.aggregation(activityNameTerm.subAggregation(extendedStats));

            // The index name comes from the index manager for the current user, so each user's
            // search goes to whatever index it maps them to.
            SearchRequest searchRequest = new SearchRequest(new String[] {
                reportingIndexManager.getIndexForUser(currentUser, "process-instance-activities") });
            searchRequest.source(source);

            response = analyticsClient.search(searchRequest);
        } catch (Exception e) {
            logger.warn("Could not execute activity duration query", e);
        }
        return response;
    }

    /**
     * Matches documents whose processDefinitionId keyword equals the id exactly and whose
     * timeStamp lies between start and end in epoch milliseconds, both ends inclusive. The range
     * is handed to the inherited applyStatusProcessFilter together with status before it becomes
     * the filter clause. Null dates throw here.
     */
    private SearchSourceBuilder createBaseQuery(String processDefinitionId, Date startDate, Date endDate, String status) {
        SearchSourceBuilder source = new SearchSourceBuilder();
        source.query(
            QueryBuilders.boolQuery().must(new TermQueryBuilder("processDefinitionId.keyword", processDefinitionId))
                .filter(applyStatusProcessFilter(
                    new RangeQueryBuilder("timeStamp").gte(startDate.getTime()).lte(endDate.getTime()), status)));

        return source;
    }

    /**
     * Single-pass variant of the heat-map build that filters, tracks min and max and scales
     * without ActivitiDetails, then sets a plain title as well as the title key. It reads
     * aggregations straight from the response, so the response must be non-null, and allTypes is
     * unboxed, so it must not be null either.
     */
    protected void generateHeatMap(ReportDataRepresentation reportData,
                                   SearchResponse activityDurationResponse, ProcessEngine processEngine, String processDefinitionId, Boolean allTypes) {

        // The model is looked up only to classify activity ids by element type; when it is null no
        // activity is dropped.
        BpmnModel bpmnModel = processEngine.getRepositoryService().getBpmnModel(processDefinitionId);

        Map<String, Double> totalTimeMap = new HashMap<>();
        Map<String, Long> totalCountMap = new HashMap<>();
        Map<String, Double> avgTimeMap = new HashMap<>();

        // Minimums start at Double.MAX_VALUE and maximums at 0 so the first kept bucket sets both;
        // with no kept buckets they keep these values but are never used, because the scaling loop
        // has nothing to visit.
        double minTotalTime = Double.MAX_VALUE;
        double minCount = Double.MAX_VALUE;
        double minAvgTime = Double.MAX_VALUE;

        double maxTotalTime = 0;
        double maxCount = 0;
        double maxAvgTime = 0;

        Aggregations aggregationResponse = activityDurationResponse.getAggregations();

        Terms activityNameResponseTerm = aggregationResponse.get(AGGREGATION_ACTIVITY_NAME_TERM);
        if (activityNameResponseTerm != null) {
            for (Terms.Bucket termBucket : activityNameResponseTerm.getBuckets()) {

                ExtendedStats extendedStats = termBucket.getAggregations().get(AGGREGATION_STATISTICS);

                if (extendedStats != null) {
                    String activityName = termBucket.getKeyAsString();

                    // events, gateways and subprocesses are skipped unless all types are requested
                    boolean isValidNode = true;
                    // Same rule as isEnabledFiltering: an id whose element is an Event, Gateway or
                    // SubProcess is skipped only when allTypes is false and a model exists; an id
                    // with no element fails every instanceof test and is kept.
                    if (!allTypes && bpmnModel != null) {
                        FlowElement flowElement = bpmnModel.getFlowElement(activityName);
                        if (flowElement instanceof Event || flowElement instanceof Gateway || flowElement instanceof SubProcess) {
                            isValidNode = false;
                        }
                    }

                    if (isValidNode) {
                        // Sum and average durations are converted with convertToHours before being
                        // stored, so the min and max and the later percentages are on the
                        // converted scale; the count is stored as it comes.
                        double totalTime = ReportingDataUtil.convertToHours(extendedStats.getSum());
                        totalTimeMap.put(activityName, totalTime);
                        if (totalTime < minTotalTime) {
                            minTotalTime = totalTime;
                        }
                        if (totalTime > maxTotalTime) {
                            maxTotalTime = totalTime;
                        }

                        long totalCount = extendedStats.getCount();
                        totalCountMap.put(activityName, totalCount);
                        if (totalCount < minCount) {
                            minCount = totalCount;
                        }
                        if (totalCount > maxCount) {
                            maxCount = totalCount;
                        }

                        double avgTime = ReportingDataUtil.convertToHours(extendedStats.getAvg());
                        avgTimeMap.put(activityName, avgTime);
                        if (avgTime < minAvgTime) {
                            minAvgTime = avgTime;
                        }
                        if (avgTime > maxAvgTime) {
                            maxAvgTime = avgTime;
                        }
                    }
                }
            }
        }

        // calculate heat values
        Map<String, Number> totalTimePercentageMap = new HashMap<>();
        Map<String, Number> totalCountPercentageMap = new HashMap<>();
        Map<String, Number> avgTimePercentageMap = new HashMap<>();

        // Scales each kept value linearly between the minimum and maximum of its metric: total
        // times of 2, 5 and 8 give (5-2)/(8-2) = 50 for the middle one, 0 for the smallest and 100
        // for the largest. Values of 0 or less stay at 0 without dividing.
        for (String activity : totalTimeMap.keySet()) {
            Double totalTimeValue = totalTimeMap.get(activity);
            int totalTimeValuePercentage = 0;
            if (totalTimeValue > 0) {
                // When every activity has the same value, numerator and denominator are both 0,
                // the division yields NaN and the int cast turns it into 0.
                totalTimeValuePercentage = (int) (100.0 * (totalTimeValue - minTotalTime) / (maxTotalTime - minTotalTime));
            }
            totalTimePercentageMap.put(activity, totalTimeValuePercentage);

            Long totalCountValue = totalCountMap.get(activity);
            int totalCountPercentage = 0;
            if (totalCountValue > 0) {
                totalCountPercentage = (int) (100.0 * (totalCountValue - minCount) / (maxCount - minCount));
            }
            totalCountPercentageMap.put(activity, totalCountPercentage);

            Double avgTimeValue = avgTimeMap.get(activity);
            int avgTimeValuePercentage = 0;
            if (avgTimeValue > 0) {
                avgTimeValuePercentage = (int) (100.0 * (avgTimeValue - minAvgTime) / (maxAvgTime - minAvgTime));
            }
            avgTimePercentageMap.put(activity, avgTimeValuePercentage);
        }

        // The heat map carries both the raw values and the 0–100 values for each of the three
        // metrics, each map keyed by activity id.
        ProcessDefinitionHeatMap processDefinitionHeatMap = new ProcessDefinitionHeatMap(processDefinitionId);
        processDefinitionHeatMap.setTotalTimeValues(totalTimeMap);
        processDefinitionHeatMap.setTotalTimePercentages(totalTimePercentageMap);
        processDefinitionHeatMap.setTotalCountValues(totalCountMap);
        processDefinitionHeatMap.setTotalCountsPercentages(totalCountPercentageMap);
        processDefinitionHeatMap.setAvgTimeValues(avgTimeMap);
        processDefinitionHeatMap.setAvgTimePercentages(avgTimePercentageMap);
        processDefinitionHeatMap.setTitle("Process Definition heat Map");
        processDefinitionHeatMap.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-HEAT-MAP.TITLE");


        reportData.addReportDataElement(processDefinitionHeatMap);
    }

    /**
     * Each factory builds one Parameter from a name taken from the constants above, a translation
     * key, a type string and the current value, which may be null.
     */
    protected Parameter createProcessDefinitionParameter(Object value) {
        return new Parameter(PARAM_PROCESSDEFINITION_ID, null, "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.PROCESS-DEFINITION", "processDefinition", value);
    }

    protected Parameter createDateRangeParameter(Object value) {
        return new Parameter(PARAM_DATE_RANGE, null, "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.DATE-RANGE", "dateRange", value);
    }

    /**
     * Describes the type-filtering flag as a boolean input; isAllType reads the same key back when
     * generating.
     */
    protected Parameter createDateIntervalParameter(Object value) {
        return new Parameter(PARAM_TYPE_FILTERING, null, "REPORTING.DEFAULT-REPORTS.PROCESS-HEAT-MAP.TYPE-FILTERING", "boolean", value);
    }

    /**
     * Entry point: the response from getExecutionQuery goes to the map-based generateHeatMap, so
     * the report holds exactly one heat-map element, with empty maps when the search failed or
     * found nothing.
     */
    @Override
    public ReportDataRepresentation generate(ProcessEngine processEngine, AnalyticsClient analyticsClient,
                                             ReportingIndexManager indexManager, User currentUser, UserCache userCache,
                                             ObjectMapper objectMapper,
                                             Map<String, Object> parameterMap) {

        ReportDataRepresentation reportData = new ReportDataRepresentation();

        SearchResponse activityDurationResponse = getExecutionQuery(analyticsClient, indexManager, currentUser, parameterMap);

        generateHeatMap(reportData, activityDurationResponse, processEngine, parameterMap);

        return reportData;
    }

    /**
     * Reads the process definition id and the optional status from the map and the date range
     * through getStartDate and getEndDate, which require the dateRange entry; both dates pass
     * through getStartOfDay and getEndOfDay again before the query is built.
     */
    protected SearchResponse getExecutionQuery(AnalyticsClient analyticsClient, ReportingIndexManager reportingIndexManager,
                                               User currentUser,
                                               Map<String, Object> parameterMap) {
        String processDefinitionId = (String) parameterMap.get(PARAM_PROCESSDEFINITION_ID);

        // Get status parameter
        String status = (String) parameterMap.get("status");

        // Get dateranges
        Date start = getStartDate(parameterMap);
        Date end = getEndDate(parameterMap);

        start = ReportingDataUtil.getStartOfDay(start);
        end = ReportingDataUtil.getEndOfDay(end);

        return executeActivityDurationQuery(analyticsClient, reportingIndexManager, currentUser, processDefinitionId,
            start, end, status);
    }

    /**
     * Map-based path used by generate: resolves the id and the type-filtering flag from the
     * parameters, collects the kept activities with getHeatMapData and turns them into one heat
     * map with createHeatMap.
     */
    protected void generateHeatMap(ReportDataRepresentation reportData, SearchResponse activityDurationResponse,
                                   ProcessEngine processEngine, Map<String, Object> parameterMap) {
        String processDefinitionId = (String) parameterMap.get(PARAM_PROCESSDEFINITION_ID);
        // isAllType maps a missing flag to false, so the unboxing inside isEnabledFiltering never
        // meets null on this path.
        Boolean allTypes = isAllType(parameterMap);

        List<ProcessDefinitionHeatMapReportGenerator.ActivitiDetails> activitiDetailsListList = getHeatMapData(activityDurationResponse, processEngine, processDefinitionId, allTypes);

        ProcessDefinitionHeatMap processDefinitionHeatMap = createHeatMap(activitiDetailsListList, processDefinitionId);
        reportData.addReportDataElement(processDefinitionHeatMap);
    }

    /**
     * Copies each ActivitiDetails into six maps keyed by activity id, holding the raw and the
     * 0–100 values for total time, count and average time, after calculatePercentages has filled
     * the percentage fields. Unlike the single-pass variant, only the title key is set here.
     */
    protected ProcessDefinitionHeatMap createHeatMap(List<ActivitiDetails> activitiDetailsListList, String processDefinitionId) {
        Map<String, Double> totalTimeMap = new HashMap<>();
        Map<String, Long> totalCountMap = new HashMap<>();
        Map<String, Double> avgTimeMap = new HashMap<>();

        // calculate heat values
        Map<String, Number> totalTimePercentageMap = new HashMap<>();
        Map<String, Number> totalCountPercentageMap = new HashMap<>();
        Map<String, Number> avgPercentageMap = new HashMap<>();

        List<ActivitiDetails> activitiStatantDetails = calculatePercentages(activitiDetailsListList);

        for (ActivitiDetails statDetail : activitiStatantDetails) {

            totalTimeMap.put(statDetail.getActivityId(), statDetail.getTotalTime());
            totalTimePercentageMap.put(statDetail.getActivityId(), statDetail.getTotalTimePercentage());
            totalCountMap.put(statDetail.getActivityId(), statDetail.getCount());
            totalCountPercentageMap.put(statDetail.getActivityId(), statDetail.getTotalCountPercentage());
            avgTimeMap.put(statDetail.getActivityId(), statDetail.getAverage());
            avgPercentageMap.put(statDetail.getActivityId(), statDetail.getAvgPercentage());
        }

        ProcessDefinitionHeatMap processDefinitionHeatMap = new ProcessDefinitionHeatMap(processDefinitionId);
        processDefinitionHeatMap.setTotalTimeValues(totalTimeMap);
        processDefinitionHeatMap.setTotalTimePercentages(totalTimePercentageMap);
        processDefinitionHeatMap.setTotalCountValues(totalCountMap);
        processDefinitionHeatMap.setTotalCountsPercentages(totalCountPercentageMap);
        processDefinitionHeatMap.setAvgTimeValues(avgTimeMap);
        processDefinitionHeatMap.setAvgTimePercentages(avgPercentageMap);
        processDefinitionHeatMap.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-HEAT-MAP.TITLE");

        return processDefinitionHeatMap;

    }

    /**
     * Turns the aggregation buckets into ActivitiDetails in bucket order, which is descending
     * total duration. A null response, as returned after a failed search, yields an empty list,
     * and buckets lacking the stats sub-aggregation are skipped. The model lookup runs before the
     * null check, so the repository service is consulted even then.
     */
    protected List<ActivitiDetails> getHeatMapData(SearchResponse activityDurationResponse, ProcessEngine processEngine, String processDefinitionId, Boolean allTypes) {
        BpmnModel bpmnModel = processEngine.getRepositoryService().getBpmnModel(processDefinitionId);
        List<ActivitiDetails> activitiDetailsList = new ArrayList<>();
        if (activityDurationResponse == null) {
            return activitiDetailsList;
        }
        Aggregations aggregationResponse = activityDurationResponse.getAggregations();

        // If the response carries no aggregation under this name, the list is returned empty.
        Terms activityNameResponseTerm = aggregationResponse.get(AGGREGATION_ACTIVITY_NAME_TERM);
        if (activityNameResponseTerm != null) {
            for (Terms.Bucket termBucket : activityNameResponseTerm.getBuckets()) {

                ExtendedStats extendedStats = termBucket.getAggregations().get(AGGREGATION_STATISTICS);

                if (extendedStats != null) {
                    String activityId = termBucket.getKeyAsString();

                    if (isEnabledFiltering(allTypes, bpmnModel, activityId)) {
                        double totalTime = ReportingDataUtil.convertToHours(extendedStats.getSum());
                        long totalCount = extendedStats.getCount();
                        double avgTime = ReportingDataUtil.convertToHours(extendedStats.getAvg());
                        // The display name comes from the BPMN element when the model knows the
                        // id; otherwise the detail keeps a null name.
                        FlowElement activityElement = bpmnModel != null ? bpmnModel.getFlowElement(activityId) : null;

                        ActivitiDetails activitiDetails = new ActivitiDetails(activityId, activityElement != null ? activityElement.getName() : null, totalTime, totalCount, avgTime);
                        activitiDetailsList.add(activitiDetails);
                    }
                }
            }
        }
        return activitiDetailsList;

    }

    /**
     * Returns true when the activity should appear in the heat map. Elements that are an Event,
     * Gateway or SubProcess are rejected only when allTypes is false and a model exists; an id
     * with no element fails every instanceof test and is kept. allTypes is unboxed, so a null flag
     * throws.
     */
    protected boolean isEnabledFiltering(Boolean allTypes, BpmnModel bpmnModel, String activityName) {
        if (!allTypes && bpmnModel != null) {
            FlowElement flowElement = bpmnModel.getFlowElement(activityName);
            if (flowElement instanceof Event || flowElement instanceof Gateway || flowElement instanceof SubProcess) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans the list once for the minimum and maximum of total time, count and average, with
     * counts widened to double. On an empty list the minimums stay at Double.MAX_VALUE and the
     * maximums at 0.
     */
    protected ActivitiStatistic getStatisticMinMax(List<ActivitiDetails> activitiDetailsList) {
        double minTotalTime = Double.MAX_VALUE;
        double minCount = Double.MAX_VALUE;
        double minAvgTime = Double.MAX_VALUE;

        double maxTotalTime = 0;
        double maxCount = 0;
        double maxAvgTime = 0;

        for (ActivitiDetails statDetail : activitiDetailsList) {
            minTotalTime = Math.min(statDetail.getTotalTime(), minTotalTime);
            maxTotalTime = Math.max(statDetail.getTotalTime(), maxTotalTime);
            minCount = Math.min(statDetail.getCount(), minCount);
            maxCount = Math.max(statDetail.getCount(), maxCount);
            minAvgTime = Math.min(statDetail.getAverage(), minAvgTime);
            maxAvgTime = Math.max(statDetail.getAverage(), maxAvgTime);

        }

        ActivitiStatistic statistic = new ActivitiStatistic(minTotalTime, maxTotalTime, minCount, maxCount, minAvgTime, maxAvgTime);
        return statistic;
    }

    /**
     * Fills the three percentage fields of each element in place and returns the same list. Min
     * and max come from getStatisticMinMax over the whole list, so adding or removing one element
     * can change every other element's percentages.
     */
    protected List<ActivitiDetails> calculatePercentages(List<ActivitiDetails> activitiDetailsList) {

        ActivitiStatistic statisticMetrics = getStatisticMinMax(activitiDetailsList);

        for (ActivitiDetails activityDetail : activitiDetailsList) {
            // Total time and average are primitive doubles that box to Double and select the
            // Double overload; the count is a long that boxes to Long and selects the Long
            // overload.
            int totalTimeValuePercentage = calculatePercentage(activityDetail.getTotalTime(), statisticMetrics.getMinTotalTime(), statisticMetrics.getMaxTotalTime());
            activityDetail.setTotalTimePercentage(totalTimeValuePercentage);
            int totalCountPercentage = calculatePercentage(activityDetail.getCount(), statisticMetrics.getMinCount(), statisticMetrics.getMaxCount());
            activityDetail.setCountPercentage(totalCountPercentage);
            int avgTimeValuePercentage = calculatePercentage(activityDetail.getAverage(), statisticMetrics.getMinAvgTime(), statisticMetrics.getMaxAvgTime());
            activityDetail.setAvgPercentage(avgTimeValuePercentage);
        }

        return activitiDetailsList;
    }

    /**
     * Builds a table with one row per bucket showing the activity id, the count and the converted
     * sum, min, max, average and standard deviation of durations. It reads aggregations straight
     * from the response, so the response must be non-null.
     */
    protected void generateActivityDurationTable(ReportDataRepresentation reportData, SearchResponse activityDurationResponse) {
        TableDataRepresentation tableData = new TableDataRepresentation();
        tableData.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.ACTIVITY-DURATION-TABLE-TITLE");
        tableData.setDescriptionKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.ACTIVITY-DURATION-TABLE-DESCRIPTION");
        reportData.addReportDataElement(tableData);

        tableData.setColumnNameKeys(Arrays.asList("Activity", "Count", "Sum", "Min duration", "Max duration",
            "Average duration", "Stddev duration"));

        // Column names as translation keys, in the same order as the row values built below.
        tableData.setColumnNameKeys(
            Arrays.asList("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.ACTIVITY-DURATION-TABLE-ACTIVITY",
                "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.COUNT",
                "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SUM",
                "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.MIN-DURATION",
                "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.MAX-DURATION",
                "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.AVERAGE",
                "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.STDDEV"));
        // One flag per column in column order: the activity id column is left-aligned and the six
        // numeric columns are centered.
        tableData.setColumnsCentered(Arrays.asList(false, true, true, true, true, true, true));

        Aggregations aggregationResponse = activityDurationResponse.getAggregations();

        Terms activityNameResponseTerm = aggregationResponse.get(AGGREGATION_ACTIVITY_NAME_TERM);
        if (activityNameResponseTerm != null) {
            for (Terms.Bucket termBucket : activityNameResponseTerm.getBuckets()) {

                ExtendedStats extendedStats = termBucket.getAggregations().get(AGGREGATION_STATISTICS);

                if (extendedStats != null) {

                    List<TableDataRepresentation.TableDataEntry> rowValues = new ArrayList<>();
                    // The raw bucket key is passed here rather than its string form, so the cell
                    // holds the key object itself.
                    rowValues.add(new TableDataRepresentation.SimpleValueTableDataEntry(termBucket.getKey()));
                    rowValues.add(new TableDataRepresentation.SimpleValueTableDataEntry(extendedStats.getCount()));
                    rowValues.add(new TableDataRepresentation.SimpleValueTableDataEntry(
                        ReportingDataUtil.convertToHours(extendedStats.getSum())));
                    rowValues.add(new TableDataRepresentation.SimpleValueTableDataEntry(
                        ReportingDataUtil.convertToHours(extendedStats.getMin())));
                    rowValues.add(new TableDataRepresentation.SimpleValueTableDataEntry(
                        ReportingDataUtil.convertToHours(extendedStats.getMax())));
                    rowValues.add(new TableDataRepresentation.SimpleValueTableDataEntry(
                        ReportingDataUtil.convertToHours(extendedStats.getAvg())));
                    rowValues.add(new TableDataRepresentation.SimpleValueTableDataEntry(
                        ReportingDataUtil.convertToHours(extendedStats.getStdDeviation())));

                    // "Activity", "Count", "Sum", "Min duration", "Max duration", "Average duration", "Stddev
                    // duration"
                    tableData.addRow(rowValues);

                }

            }
        }

    }

    /**
     * Reads the endDate string from the dateRange map, parses it as ISO 8601 and moves it to end
     * of day; a missing dateRange entry throws a NullPointerException. The unchecked cast assumes
     * the map holds string values.
     */
    protected Date getEndDate(Map<String, Object> parameterMap) {
        Map<String, String> dateRange = (Map<String, String>) parameterMap.get(PARAM_DATE_RANGE);
        Date endDate = ISO8601Utils.parse(dateRange.get("endDate"));
        return ReportingDataUtil.getEndOfDay(endDate);
    }

    /**
     * Counterpart of getEndDate for the startDate entry, moved to start of day.
     */
    protected Date getStartDate(Map<String, Object> parameterMap) {
        Map<String, String> dateRange = (Map<String, String>) parameterMap.get(PARAM_DATE_RANGE);
        Date startDate = ISO8601Utils.parse(dateRange.get("startDate"));
        return ReportingDataUtil.getStartOfDay(startDate);
    }

    /**
     * A missing flag counts as false, so events, gateways and subprocesses are filtered out by
     * default.
     */
    protected boolean isAllType(Map<String, Object> parameterMap) {
        Boolean allTypes = (Boolean) parameterMap.get(PARAM_TYPE_FILTERING);
        if (allTypes == null) {
            return false;
        }
        return allTypes;
    }

    /**
     * Linear scale of a value onto 0–100 between the given minimum and maximum, truncated toward
     * zero by the int cast. Values of 0 or less give 0 without dividing; when min equals max the
     * 0/0 gives NaN and the cast returns 0. Example: an average of 3.5 with min 1 and max 6 gives
     * (int)(100*2.5/5) = 50.
     */
    protected int calculatePercentage(Double totalTimeValue, double minTotalTime, double maxTotalTime) {
        int totalTimeValuePercentage = 0;
        if (totalTimeValue > 0) {
            totalTimeValuePercentage = (int) (100.0 * (totalTimeValue - minTotalTime) / (maxTotalTime - minTotalTime));
        }
        return totalTimeValuePercentage;
    }

    /**
     * Count version of the same scale: counts of 4, 10 and 16 give 0, 50 and 100, and a count of 0
     * gives 0. It is chosen for long arguments because a long boxes to Long, not Double.
     */
    protected int calculatePercentage(Long totalCountValue, double minCount, double maxCount) {
        int totalCountPercentage = 0;
        if (totalCountValue > 0) {
            totalCountPercentage = (int) (100.0 * (totalCountValue - minCount) / (maxCount - minCount));
        }
        return totalCountPercentage;
    }

    /**
     * Holder for the per-metric minimum and maximum that getStatisticMinMax fills and
     * calculatePercentages reads.
     */
    private class ActivitiStatistic {

        private double minTotalTime;
        private double maxTotalTime;

        /**
         * Count bounds are doubles even though counts are longs, so the Long overload of
         * calculatePercentage divides in floating point.
         */
        private double minCount;
        private double maxCount;

        private double minAvgTime;
        private double maxAvgTime;

        public ActivitiStatistic(double minTotalTime, double maxTotalTime, double minCount, double maxCount,
                                 double minAvgTime, double maxAvgTime) {
            super();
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
     * Per-activity record built by getHeatMapData: the id and display name, the converted total
     * and average durations and the count, plus the three percentages that calculatePercentages
     * sets and createHeatMap reads.
     */
    private class ActivitiDetails {
        private String activityId;
        private String activityName;
        private double totalTime;
        private long count;
        private double average;
        /**
         * Percentage fields start at 0 and are set only by calculatePercentages, which
         * createHeatMap runs before reading them.
         */
        private int totalTimePercentage;
        private int countPercentage;
        private int avgPercentage;

        public ActivitiDetails(String activityId, String activityName, double totalTime, long count, double average) {
            super();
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
         * The getter and setter names differ: getTotalCountPercentage reads countPercentage, which
         * setCountPercentage writes.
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

}
