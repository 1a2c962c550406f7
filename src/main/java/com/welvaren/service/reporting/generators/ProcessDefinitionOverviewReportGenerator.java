/*
 * Builds the process definition overview report from the user's process-instances index. One
 * search applies the status filter and groups hits into a bucket per processDefinitionId, each
 * with a sub-aggregation counting the instances that have an endTime; active counts are always the
 * bucket count minus that completed count. generate runs the search once and then fills, in order,
 * a general totals table, a pie chart of instances per definition and a per-definition detail
 * table, all read from the same response. Definition ids are turned into names through the
 * engine's repository, falling back to the id when no name is found.
 */
package com.welvaren.service.reporting.generators;

import com.welvaren.domain.idm.User;
import com.welvaren.domain.reporting.Parameter;
import com.welvaren.domain.reporting.ParametersDefinition;
import com.welvaren.domain.reporting.PieChartDataRepresentation;
import com.welvaren.domain.reporting.ReportDataRepresentation;
import com.welvaren.domain.reporting.TableDataRepresentation;
import com.welvaren.service.api.ReportingIndexManager;
import com.welvaren.service.api.UserCache;
import com.welvaren.service.reporting.searchClient.AnalyticsClient;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.activiti.engine.ActivitiObjectNotFoundException;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.repository.ProcessDefinition;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.ExtendedStatsAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Generates basic statistics per process definition.
 */
@Component("report.generator.process.definition.overview")
public class ProcessDefinitionOverviewReportGenerator extends BaseReportGenerator {

    private static final Logger logger = LoggerFactory.getLogger(ProcessDefinitionOverviewReportGenerator.class);

    public static final String ID = "report.generator.process.definition.overview";

    /**
     * Aggregation names shared by createBaseQuery and the readers below; renaming one side alone
     * makes the get() lookups return null.
     */
    private static final String AGGREGATION_PROCESS_DEFINITIONS = "processDefinitions";
    private static final String AGGREGATION_COMPLETED_PROCESS_INSTANCES = "completedProcessInstances";
    private static final String AGGREGATION_STATISTICS = "statistics";

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String getName() {
        return "Process definition overview";
    }

    @Override
    public String getTitleKey() {
        return "REPORTING.DEFAULT-REPORTS.PROCESS-DEFINITION-OVERVIEW.TITLE";
    }

    @Override
    public String getType() {
        return BaseReportGenerator.TYPE_REGULAR_REPORT;
    }

    /**
     * Describes the single status parameter, pre-filled with the caller's current status value, so
     * parameterValues must not be null; a serialization failure returns null instead of JSON.
     */
    @Override
    public String getParameters(ObjectMapper objectMapper, Map<String, Object> parameterValues) {
        ParametersDefinition parametersDefinition = new ParametersDefinition();
        parametersDefinition.getParameters().add(createProcessStatusParameter(parameterValues.get("status")));

        try {
            return objectMapper.writeValueAsString(parametersDefinition);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    @Override
    public ReportDataRepresentation generate(
        ProcessEngine processEngine,
        AnalyticsClient analyticsClient,
        ReportingIndexManager indexManager,
        User user,
        UserCache userCache,
        ObjectMapper objectMapper,
        Map<String, Object> parameterMap
    ) {
        // A null status applies no filter and shows both active and completed figures; a
        // non-String value fails the cast.
        String status = (String) parameterMap.get("status");

        ReportDataRepresentation reportData = new ReportDataRepresentation();

        // Execute the search-query
        SearchResponse searchResponse = executeQuery(analyticsClient, indexManager, user, status);
        // executeQuery returns null after any search failure, giving a report with no elements
        // rather than an error.
        if (searchResponse == null) {
            return reportData;
        }

        // The call order fixes the element order in the report: general table, pie chart, then
        // detail table.
        generateGeneralTable(reportData, searchResponse, status);
        generateProcessInstancePieChart(reportData, searchResponse, processEngine);
        generateProcessDefinitionDetails(reportData, searchResponse, processEngine, status);

        return reportData;
    }

    /**
     * Any exception, including one from index resolution or query building, is logged at warn
     * level and turned into a null result.
     */
    protected SearchResponse executeQuery(
        AnalyticsClient analyticsClient,
        ReportingIndexManager indexManager,
        User user,
        String status
    ) {
        SearchResponse searchResponse = null;
        try {
            SearchSourceBuilder searchSourceBuilder = createBaseQuery(status);

            // The index name is resolved per user from the process-instances suffix, so the search
            // covers only the index the manager returns for that user.
            SearchRequest request = new SearchRequest(indexManager.getIndexForUser(user, ElasticSearchConstants.INDEX_PROCESS_INSTANCES));
            request.source(searchSourceBuilder);

            searchResponse = analyticsClient.search(request);
        } catch (Exception e) {
            logger.warn("Could not execute process definition overview query", e);
        }

        return searchResponse;
    }

    protected SearchSourceBuilder createBaseQuery(String status) {
        /*
         * The actual Elasticsearch-query:
         *
         POST /process-instances/_search
         {
           "query" : {
             "bool" : {
               "must" : {
                 "match_all" : {}
               },
               "filter": {
               [query to filter based on status] !!
               }
             }
           },
           "aggs": {
             "processDefinitions": {
               "terms": {
                 "field": "processDefinitionId.keyword"
               },
               "aggs": {
                 "completedProcessInstances": {
                   "filter" : {
                       "exists": {
                           "field": "endTime"
                       }
                   },
                   "aggs": {
                       "statistics": {
                           "extended_stats": {
                               "field": "duration"
                           }
                       }
                    }
                 }
               }
             }
           }
         }
         */

        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();

        // Main query
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery().must(QueryBuilders.matchAllQuery());

        // Status goes into filter context: for ACTIVE every hit lacks endTime, so every completed
        // count below is 0; for COMPLETE every hit has one, so every active count is 0.
        queryBuilder.filter(applyStatusProcessFilter(status));
        searchSourceBuilder.query(queryBuilder);

        // Process definitions aggregation
        TermsAggregationBuilder processDefinitionsAggregationBuilder = AggregationBuilders
            .terms(AGGREGATION_PROCESS_DEFINITIONS)
            .field("processDefinitionId.keyword")
            .size(Integer.MAX_VALUE);
        // Every process definition gets a bucket, and every per-definition count in this report
        // comes from these buckets.
        searchSourceBuilder.aggregation(processDefinitionsAggregationBuilder);

        // Completed instances sub-aggregation
        FilterAggregationBuilder completedProcessInstancesAggregationBuilder = AggregationBuilders
            .filter(AGGREGATION_COMPLETED_PROCESS_INSTANCES, QueryBuilders.boolQuery().must(QueryBuilders.existsQuery("endTime")));
        // Nested under each terms bucket, so each definition gets its own count of instances that
        // have an endTime.
        processDefinitionsAggregationBuilder.subAggregation(completedProcessInstancesAggregationBuilder);

        // Statistics sub-aggregation
        ExtendedStatsAggregationBuilder statisticsSubAggregationBuilder = AggregationBuilders
            .extendedStats(AGGREGATION_STATISTICS)
            .field("duration");
        // Nested under the completed filter, so the duration statistics cover only finished
        // instances.
        completedProcessInstancesAggregationBuilder.subAggregation(statisticsSubAggregationBuilder);

        return searchSourceBuilder;
    }

    /**
     * Example: "complete", "ALL" in any case, or null gives true; "active" gives false, which
     * drops the Completed column and the completed totals row.
     */
    protected boolean isCompletedProcessesIncluded(String status) {
        return status == null || (status != null && (status.toUpperCase().equals(Parameter.Status.COMPLETE.name()) || status.toUpperCase().equals(Parameter.Status.ALL.name())));
    }

    /**
     * Mirror of the completed check: true for null, and for "active" or "all" in any case.
     */
    protected boolean isActiveProcessesIncluded(String status) {
        return status == null || (status != null && (status.toUpperCase().equals(Parameter.Status.ACTIVE.name()) || status.toUpperCase().equals(Parameter.Status.ALL.name())));
    }

    /**
     * Rows are keyed by display name, so two definition ids that resolve to the same name are
     * summed into one row, and the rows come out sorted by that name.
     */
    protected void generateProcessDefinitionDetails(ReportDataRepresentation reportData, SearchResponse searchResponse, ProcessEngine processEngine, String status) {
        TableDataRepresentation tableData = new TableDataRepresentation();
        tableData.setTitle("Process definition details");
        tableData.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-DEFINITION-OVERVIEW.DETAIL-TABLE");
        tableData.setShowRowIndex(true);
        reportData.addReportDataElement(tableData);

        List<String> headerNames = new ArrayList<>();
        List<String> headerKeys = new ArrayList<>();
        headerNames.add("Process definition");
        headerKeys.add("REPORTING.DEFAULT-REPORTS.PROCESS-DEFINITION-OVERVIEW.DETAIL-TABLE-PROCESS");
        headerNames.add("Total");
        headerKeys.add("REPORTING.DEFAULT-REPORTS.PROCESS-DEFINITION-OVERVIEW.DETAIL-TABLE-TOTAL");

        // Header columns and row cells are added under the same two conditions, so every row has
        // as many cells as there are headers: four for null or ALL, three for ACTIVE or COMPLETE.
        if (isActiveProcessesIncluded(status)) {
            headerNames.add("Active");
            headerKeys.add("REPORTING.DEFAULT-REPORTS.PROCESS-DEFINITION-OVERVIEW.DETAIL-TABLE-ACTIVE");
        }

        if (isCompletedProcessesIncluded(status)) {
            headerNames.add("Completed");
            headerKeys.add("REPORTING.DEFAULT-REPORTS.PROCESS-DEFINITION-OVERVIEW.DETAIL-TABLE-COMPLETED");
        }

        tableData.setColumnNames(headerNames);
        tableData.setColumnNameKeys(headerKeys);
        // Four flags cover the widest layout of name, total, active and completed columns.
        tableData.setColumnsCentered(Arrays.asList(new Boolean[] { false, false, false, false }));

        // Per-name counters: [0] total instances, [1] active, [2] completed.
        Map<String, long[]> counts = new HashMap<>();
        Terms processDefinitionTerms = searchResponse.getAggregations().get(AGGREGATION_PROCESS_DEFINITIONS);
        // Without the terms aggregation the table keeps its headers but gets no rows.
        if (processDefinitionTerms != null) {
            for (Terms.Bucket processDefinitionBucket : processDefinitionTerms.getBuckets()) {
                Filter completedProcessInstancesFilter = processDefinitionBucket
                    .getAggregations()
                    .get(AGGREGATION_COMPLETED_PROCESS_INSTANCES);

                String processDefinitionId = processDefinitionBucket.getKeyAsString();
                String processDefinitionName = getProcessDefinitionName(processEngine, processDefinitionId);

                // Falls back to the raw id when the definition is not found (null name) or has an
                // empty name.
                if (StringUtils.isEmpty(processDefinitionName)) {
                    processDefinitionName = processDefinitionId;
                }

                // A fresh long[3] starts all three counters at zero.
                if (!counts.containsKey(processDefinitionName)) {
                    counts.put(processDefinitionName, new long[3]);
                }

                long[] count = counts.get(processDefinitionName);
                // Example: a bucket of 10 instances whose completed filter counts 4 adds 10 to
                // total, 6 to active and 4 to completed.
                count[0] += processDefinitionBucket.getDocCount();
                count[1] += processDefinitionBucket.getDocCount() - completedProcessInstancesFilter.getDocCount();
                count[2] += completedProcessInstancesFilter.getDocCount();
            }

            // Sort on keys (names)
            for (String processDefinitionName : new TreeSet<>(counts.keySet())) {
                // Cell order follows the header order: name, total, then active and completed when
                // included.
                List<TableDataRepresentation.TableDataEntry> row = new ArrayList<>(4);
                row.add(new TableDataRepresentation.SimpleValueTableDataEntry(processDefinitionName));
                row.add(new TableDataRepresentation.SimpleValueTableDataEntry(counts.get(processDefinitionName)[0]));

                if (isActiveProcessesIncluded(status)) {
                    row.add(new TableDataRepresentation.SimpleValueTableDataEntry(counts.get(processDefinitionName)[1]));
                }

                if (isCompletedProcessesIncluded(status)) {
                    row.add(new TableDataRepresentation.SimpleValueTableDataEntry(counts.get(processDefinitionName)[2]));
                }

                tableData.addRow(row);
            }
        }

    }

    /**
     * Builds the first report element, with rows for the number of distinct definition ids and for
     * the total hits and then, depending on status, the active and completed totals, giving two to
     * four rows.
     */
    protected void generateGeneralTable(ReportDataRepresentation reportData, SearchResponse searchResponse, String status) {
        TableDataRepresentation tableData = new TableDataRepresentation();

        Terms processDefinitionTerms = searchResponse.getAggregations().get(AGGREGATION_PROCESS_DEFINITIONS);
        String totalProcessDefinitions = "0";
        if (processDefinitionTerms != null) {
            // Counts terms buckets, that is, distinct processDefinitionId values, so it can exceed
            // the detail table's row count when several ids share one name.
            totalProcessDefinitions = String.valueOf(processDefinitionTerms.getBuckets().size());
        }

        List<TableDataRepresentation.TableDataEntry> totalProcessDefinitionsRow = new ArrayList<>(2);
        totalProcessDefinitionsRow.add(
            new TableDataRepresentation.TextTableDataEntry(
                "Total number of process definitions",
                "__KEY_REPORTING.DEFAULT-REPORTS.PROCESS-DEFINITION-OVERVIEW.GENERAL-TABLE-TOTAL-PROCESS-DEFINITIONS"
            )
        );
        totalProcessDefinitionsRow.add(new TableDataRepresentation.SimpleValueTableDataEntry(totalProcessDefinitions));
        tableData.addRow(totalProcessDefinitionsRow);

        // Total hits of the filtered query, so with a status filter only matching instances are
        // counted.
        String totalProcessInstance = String.valueOf(searchResponse.getHits().getTotalHits().value);
        List<TableDataRepresentation.TableDataEntry> totalProcessInstancesRow = new ArrayList<>(2);
        totalProcessInstancesRow.add(
            new TableDataRepresentation.TextTableDataEntry(
                "Total number of process instances",
                "__KEY_REPORTING.DEFAULT-REPORTS.PROCESS-DEFINITION-OVERVIEW.GENERAL-TABLE-TOTAL-PROCESS-INSTANCES"
            )
        );
        totalProcessInstancesRow.add(new TableDataRepresentation.SimpleValueTableDataEntry(totalProcessInstance));
        tableData.addRow(totalProcessInstancesRow);

        // Summed across every bucket: buckets of 10 with 4 completed and 5 with 5 completed give 9
        // completed and 6 active.
        long nrOfActiveProcessInstances = 0;
        long nrOfCompletedProcessInstances = 0;

        if (processDefinitionTerms != null) {
            for (Terms.Bucket processDefinitionBucket : processDefinitionTerms.getBuckets()) {
                Filter completedProcessInstancesFilter = processDefinitionBucket
                    .getAggregations()
                    .get(AGGREGATION_COMPLETED_PROCESS_INSTANCES);
                // Buckets that lack the sub-aggregation add nothing to either total.
                if (completedProcessInstancesFilter != null) {
                    nrOfCompletedProcessInstances += completedProcessInstancesFilter.getDocCount();
                    nrOfActiveProcessInstances += (processDefinitionBucket.getDocCount() - completedProcessInstancesFilter.getDocCount());
                }
            }
        }

        if (isActiveProcessesIncluded(status)) {
            List<TableDataRepresentation.TableDataEntry> activeRow = new ArrayList<>(2);
            activeRow.add(
                new TableDataRepresentation.TextTableDataEntry(
                    "Total number of active process instances",
                    "__KEY_REPORTING.DEFAULT-REPORTS.PROCESS-DEFINITION-OVERVIEW.GENERAL-TABLE-ACTIVE-PROCESS-INSTANCES"
                )
            );
            activeRow.add(new TableDataRepresentation.SimpleValueTableDataEntry(nrOfActiveProcessInstances));
            tableData.addRow(activeRow);
        }

        if (isCompletedProcessesIncluded(status)) {
            List<TableDataRepresentation.TableDataEntry> completedRow = new ArrayList<>(2);
            completedRow.add(
                new TableDataRepresentation.TextTableDataEntry(
                    "Total number of completed process instances",
                    "__KEY_REPORTING.DEFAULT-REPORTS.PROCESS-DEFINITION-OVERVIEW.GENERAL-TABLE-COMPLETED-PROCESS-INSTANCES"
                )
            );
            completedRow.add(new TableDataRepresentation.SimpleValueTableDataEntry(nrOfCompletedProcessInstances));
            tableData.addRow(completedRow);
        }

        reportData.addReportDataElement(tableData);
    }

    /**
     * Pie slices show total instances per definition name, whatever the status columns; the data
     * comes from the same terms buckets as the tables.
     */
    protected void generateProcessInstancePieChart(ReportDataRepresentation reportData, SearchResponse searchResponse, ProcessEngine processEngine) {
        Map<String, Long> processInstanceData = getProcessInstanceData(searchResponse, processEngine);
        PieChartDataRepresentation pieChartRepresentation = createProcessInstancePieChart(processInstanceData);
        reportData.addReportDataElement(pieChartRepresentation);
    }

    protected PieChartDataRepresentation createProcessInstancePieChart(Map<String, Long> processDefinitionInstanceData) {
        PieChartDataRepresentation chart = new PieChartDataRepresentation();
        chart.setTitle("Total process instances overview");
        chart.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-DEFINITION-OVERVIEW.PROC-INST-CHART-TITLE");

        // Slices follow HashMap iteration order, which is not sorted by name or by count.
        for (String processDefinitionName : processDefinitionInstanceData.keySet()) {
            chart.add(processDefinitionName, processDefinitionInstanceData.get(processDefinitionName));
        }

        return chart;
    }

    /**
     * Skips buckets with an empty key and merges ids that resolve to one name, adding their doc
     * counts; the map is empty when the aggregation is absent.
     */
    protected Map<String, Long> getProcessInstanceData(SearchResponse searchResponse, ProcessEngine processEngine) {
        Map<String, Long> counts = new HashMap<>();
        Terms processDefinitionTerms = searchResponse.getAggregations().get(AGGREGATION_PROCESS_DEFINITIONS);
        if (processDefinitionTerms != null) {
            for (Terms.Bucket processDefinitionBucket : processDefinitionTerms.getBuckets()) {
                String processDefinitionId = processDefinitionBucket.getKeyAsString();

                if (
                    StringUtils.isNotEmpty(processDefinitionId)
                ) { // Can contain the empty-string
                    String processDefinitionName = getProcessDefinitionName(processEngine, processDefinitionId);
                    if (StringUtils.isEmpty(processDefinitionName)) {
                        processDefinitionName = processDefinitionId;
                    }

                    if (!counts.containsKey(processDefinitionName)) {
                        counts.put(processDefinitionName, 0L);
                    }

                    // Example: ids p1 and p2, both named "Order", with 3 and 5 instances yield a
                    // single slice "Order" of 8.
                    counts.put(processDefinitionName, counts.get(processDefinitionName) + processDefinitionBucket.getDocCount());
                }
            }
        }
        return counts;
    }

    /**
     * Returns null only when the engine reports the definition as not found, and callers then fall
     * back to the id; any other engine exception propagates out of generate.
     */
    protected String getProcessDefinitionName(ProcessEngine processEngine, String processDefinitionId) {
        try {
            ProcessDefinition processDefinition = processEngine.getRepositoryService().getProcessDefinition(processDefinitionId);
            return processDefinition.getName();
        } catch (ActivitiObjectNotFoundException aonfe) {
            return null;
        }
    }
}
