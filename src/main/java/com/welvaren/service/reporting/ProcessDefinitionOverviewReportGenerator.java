/*
 * Builds the "process definition overview" report from process instances stored in an
 * Elasticsearch index. A single search applies the status filter and buckets instances per
 * processDefinitionId, with a nested filter that counts completed instances (those with an
 * endTime). Three elements are then derived from that response, in order: a general totals table,
 * a pie chart of instances per definition, and a per-definition detail table. Definition IDs are
 * turned into display names through the Activiti repository, falling back to the ID, and in the
 * chart and detail table buckets that share a name are merged. The status string decides which
 * active and completed columns and rows appear.
 */
package com.welvaren.service.reporting;

import com.welvaren.domain.reporting.Parameter;
import com.welvaren.domain.reporting.ParametersDefinition;
import com.welvaren.domain.reporting.PieChartDataRepresentation;
import com.welvaren.domain.reporting.ReportDataRepresentation;
import com.welvaren.domain.reporting.TableDataRepresentation;
import com.welvaren.service.api.UserCache;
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
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.ExistsFilterBuilder;
import org.elasticsearch.index.query.FilteredQueryBuilder;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.elasticsearch.search.aggregations.metrics.stats.extended.ExtendedStatsBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The bean is registered under ID, the same value getID returns, so the constant is both the
 * lookup key and the generator's identity.
 */
@Component(ProcessDefinitionOverviewReportGenerator.ID)
public class ProcessDefinitionOverviewReportGenerator extends BaseReportGenerator {

    private static final Logger logger = LoggerFactory.getLogger(ProcessDefinitionOverviewReportGenerator.class);

    public static final String ID = "report.generator.process.definition.overview";

    /**
     * These names tie createBaseQuery to the methods that read the response; renaming one side
     * only makes the lookups return null.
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
        return "report";
    }
    /**
     * Describes a single status parameter, seeded with the caller's current "status" value; a
     * serialization failure yields null rather than an exception.
     */
    @Override
    public String getParameters(ObjectMapper objectMapper, Map<String, Object> parameterMap) {
        ParametersDefinition parameters = new ParametersDefinition();
        parameters.getParameters().add(createProcessStatusParameter(parameterMap.get("status")));

        try {
            return objectMapper.writeValueAsString(parameters);
        } catch (JsonProcessingException e) {
            // Ignore
            return null;
        }
    }

    @Override
    public ReportDataRepresentation generate(ProcessEngine processEngine, Client elasticSearchClient, String index, UserCache userCache, ObjectMapper objectMapper, Map<String, Object> parameterMap) {
        // A missing status stays null, which the isXIncluded checks treat as "show both active and
        // completed"; a non-String value fails this cast.
        String status = (String) parameterMap.get("status");

        ReportDataRepresentation reportData = new ReportDataRepresentation();
        SearchResponse searchResponse = executeQuery(elasticSearchClient,index,status);
        // executeQuery swallows the failure, so null is the only signal left and is escalated
        // here.
        if (searchResponse == null) {
            throw new IllegalStateException("Could not execute process definition overview query on index " + index);
        }
        // The three add calls fix the order of elements in the report: totals table first, then
        // the pie chart, then the detail table.
        generateGeneralTable(reportData, searchResponse,status);
        generateProcessInstancePieChart(reportData,searchResponse,processEngine);
        generateProcessDefinitionDetails(reportData,searchResponse,processEngine,status);
        return reportData;
    }

    /**
     * Runs the search and returns null when it fails, after logging a warning; generate then throws
     * an IllegalStateException.
     */
    protected SearchResponse executeQuery(Client elasticSearchClient,String index, String status) {
        SearchResponse searchResponse = null;
        try {

            SearchRequestBuilder basequery = createBaseQuery(elasticSearchClient,index, status);
            // get() blocks until Elasticsearch answers, and any exception from building or running
            // the request lands in the catch below.
            searchResponse = basequery.execute().get();
        } catch (Exception e) {
            logger.warn("Could not execute process definition overview query", e);
        }
        return searchResponse;
    }

    /**
     * One request carries both the status filter and every aggregation the report needs. Instances
     * are bucketed per processDefinitionId. Within each bucket, the instances that have an endTime
     * count as completed, and duration statistics are collected over those. The bucket size is 0,
     * so every process definition is returned.
     */
    protected SearchRequestBuilder createBaseQuery(Client elasticSearchClient,String index, String status) {

        return elasticSearchClient
                .prepareSearch(index)
                .setTypes("process-instances").setQuery(new FilteredQueryBuilder(new MatchAllQueryBuilder(), applyStatusProcessFilter(status))).addAggregation(
                        new TermsBuilder(AGGREGATION_PROCESS_DEFINITIONS).field("processDefinitionId").size(0).subAggregation(
                                new FilterAggregationBuilder(AGGREGATION_COMPLETED_PROCESS_INSTANCES).filter(new ExistsFilterBuilder("endTime")).subAggregation(
                                        new ExtendedStatsBuilder(AGGREGATION_STATISTICS).field("duration"))));
    }


    /**
     * Case-insensitive: "Complete" uppercases to COMPLETE and passes, as does "all" or null, while
     * "active" gives false.
     */
    protected boolean isCompletedProcessesIncluded(String status) {
        return status == null || (status != null && (status.toUpperCase().equals(Parameter.Status.COMPLETE.name()) || status.toUpperCase().equals(Parameter.Status.ALL.name())));
    }

    /**
     * Mirror of the completed check: null, ACTIVE or ALL (any case) include active instances, so
     * "complete" gives false.
     */
    protected boolean isActiveProcessesIncluded(String status) {
        return status == null || (status != null && (status.toUpperCase().equals(Parameter.Status.ACTIVE.name()) || status.toUpperCase().equals(Parameter.Status.ALL.name())));
    }
    
    /**
     * The header list and each row are built from the same two status checks, so cells stay
     * aligned with their columns.
     */
    protected void generateProcessDefinitionDetails(ReportDataRepresentation reportData,SearchResponse searchResponse,ProcessEngine processEngine, String status) {
        TableDataRepresentation tableData = new TableDataRepresentation();
        tableData.setTitle("Process definition details");
        tableData.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-DEFINITION-OVERVIEW.DETAIL-TABLE");
        tableData.setShowRowIndex(true);
        reportData.addReportDataElement(tableData);
        
        List<String> headerNames = new ArrayList<String>();
        List<String> headerKeys = new ArrayList<String>();
        
        // Headers to use in table
        headerNames.add("Process definition");
        headerKeys.add("REPORTING.DEFAULT-REPORTS.PROCESS-DEFINITION-OVERVIEW.DETAIL-TABLE-PROCESS");
        headerNames.add("Total");
        headerKeys.add("REPORTING.DEFAULT-REPORTS.PROCESS-DEFINITION-OVERVIEW.DETAIL-TABLE-TOTAL");
        
        if(isActiveProcessesIncluded(status)) {
        	headerNames.add("Active");
            headerKeys.add("REPORTING.DEFAULT-REPORTS.PROCESS-DEFINITION-OVERVIEW.DETAIL-TABLE-ACTIVE");
        }
        if(isCompletedProcessesIncluded(status)) {
        	headerNames.add("Completed");
            headerKeys.add("REPORTING.DEFAULT-REPORTS.PROCESS-DEFINITION-OVERVIEW.DETAIL-TABLE-COMPLETED");
        }

        tableData.setColumnNames(headerNames);
        tableData.setColumnNameKeys(headerKeys);
        // One left-aligned flag per possible column; the table has four columns only when both
        // status checks pass.
        tableData.setColumnsCentered(Arrays.asList(false,false,false,false));
        
        // Keyed by display name; slots are [total, active, completed]. Two definitions named
        // "Order" with 10 docs (4 completed) and 5 docs (5 completed) merge into 15, 6, 9.
        Map<String,long[]> counts = new HashMap<String,long[]>();
        Terms processDefinitionTerms = searchResponse.getAggregations().get(AGGREGATION_PROCESS_DEFINITIONS);

        if(processDefinitionTerms != null) {

            // First compute all counts for each process definition
            for (Terms.Bucket processDefinitionBucket : processDefinitionTerms.getBuckets()) {
                // The filter sub-aggregation is nested under every terms bucket by
                // createBaseQuery, so each bucket carries it, with a count of zero when nothing
                // completed.
                Filter completedProcessInstancesFilter = processDefinitionBucket.getAggregations().get(AGGREGATION_COMPLETED_PROCESS_INSTANCES);

                String processDefinitionId = (String) processDefinitionBucket.getKey();
                // One repository lookup per bucket; an unknown ID or a definition without a name
                // falls back to the raw ID below.
                String processDefinitionName = getProcessDefinitionName(processEngine, processDefinitionId);
                if(StringUtils.isEmpty(processDefinitionName)) {
                    processDefinitionName = processDefinitionId;
                }

                if (!counts.containsKey(processDefinitionName)) {
                    counts.put(processDefinitionName, new long[3]);
                }
                
                long[] count = counts.get(processDefinitionName);
                count[0] += processDefinitionBucket.getDocCount();
                // Active is derived rather than queried: bucket instances minus those with an
                // endTime.
                count[1] += processDefinitionBucket.getDocCount() - completedProcessInstancesFilter.getDocCount();
                count[2] += completedProcessInstancesFilter.getDocCount();
            }

            // Create table structure
            for(String processDefinitionName : new TreeSet<String>(counts.keySet())) {
            	List<TableDataRepresentation.TableDataEntry> row = new ArrayList<TableDataRepresentation.TableDataEntry>(4);

                row.add(new TableDataRepresentation.SimpleValueTableDataEntry(processDefinitionName));
                row.add(new TableDataRepresentation.SimpleValueTableDataEntry(counts.get(processDefinitionName)[0]));
                // Cells are added under the same conditions as their headers; with status "active"
                // a row is name, total, active.
                if(isActiveProcessesIncluded(status)) {
                    row.add(new TableDataRepresentation.SimpleValueTableDataEntry(counts.get(processDefinitionName)[1]));
                }
                if(isCompletedProcessesIncluded(status)) {
                    row.add(new TableDataRepresentation.SimpleValueTableDataEntry(counts.get(processDefinitionName)[2]));
                }
                
                tableData.addRow(row);
            }
        }
    }

    /**
     * The totals table gets no title and is built entirely from the shared search response.
     */
    protected void generateGeneralTable(ReportDataRepresentation reportData,SearchResponse searchResponse, String status) {
        TableDataRepresentation tableData = new TableDataRepresentation();

        // Compute totals
        Terms processDefinitionTerms = searchResponse.getAggregations().get(AGGREGATION_PROCESS_DEFINITIONS);
        // Counts terms buckets, i.e. distinct processDefinitionId values among matched instances;
        // unlike the other elements, IDs that share a name are not merged here.
        String totalProcessDefinition = processDefinitionTerms != null ? String.valueOf(processDefinitionTerms.getBuckets().size()) : "0";

        List<TableDataRepresentation.TableDataEntry> totalProcessDefinitionsRow = new ArrayList<TableDataRepresentation.TableDataEntry>(2);
        totalProcessDefinitionsRow.add(new TableDataRepresentation.TextTableDataEntry("Total number of process definitions", "__KEY_REPORTING.DEFAULT-REPORTS.PROCESS-DEFINITION-OVERVIEW.GENERAL-TABLE-TOTAL-PROCESS-DEFINITIONS"));
        totalProcessDefinitionsRow.add(new TableDataRepresentation.SimpleValueTableDataEntry(totalProcessDefinition));
        tableData.addRow(totalProcessDefinitionsRow);

        // Total hits covers every matched instance.
        String totalProcessInstance = String.valueOf(searchResponse.getHits().getTotalHits());
        List<TableDataRepresentation.TableDataEntry> totalProcessInstancesRow = new ArrayList<TableDataRepresentation.TableDataEntry>(2);
        totalProcessInstancesRow.add(new TableDataRepresentation.TextTableDataEntry("Total number of process instances", "__KEY_REPORTING.DEFAULT-REPORTS.PROCESS-DEFINITION-OVERVIEW.GENERAL-TABLE-TOTAL-PROCESS-INSTANCES"));
        totalProcessInstancesRow.add(new TableDataRepresentation.SimpleValueTableDataEntry(totalProcessInstance));
        tableData.addRow(totalProcessInstancesRow);

        // Sums come from the buckets, so instances without a processDefinitionId count in
        // totalHits but in neither sum; active plus completed can therefore be below the instance
        // total.
        long nrOfActiveProcessInstances = 0;
        long nrOfCompletedProcessInstances = 0;
        
        if (processDefinitionTerms != null) {
            for (Terms.Bucket processDefinitionBucket : processDefinitionTerms.getBuckets()) {
                Filter completedProcessInstancesFilter = processDefinitionBucket.getAggregations().get(AGGREGATION_COMPLETED_PROCESS_INSTANCES);
                // A bucket without the filter aggregation is skipped entirely, so it adds to
                // neither sum.
                if(completedProcessInstancesFilter != null) {
                    nrOfCompletedProcessInstances += completedProcessInstancesFilter.getDocCount();
                    nrOfActiveProcessInstances += processDefinitionBucket.getDocCount() - completedProcessInstancesFilter.getDocCount();
                }
            }
        }

        // Rows appear under the same status rules as the detail-table columns, so both tables show
        // the same categories.
        if(isActiveProcessesIncluded(status)) {
            List<TableDataRepresentation.TableDataEntry> activeRow = new ArrayList<TableDataRepresentation.TableDataEntry>(2);
            activeRow.add(new TableDataRepresentation.TextTableDataEntry("Total number of active process instances", "__KEY_REPORTING.DEFAULT-REPORTS.PROCESS-DEFINITION-OVERVIEW.GENERAL-TABLE-ACTIVE-PROCESS-INSTANCES"));
            activeRow.add(new TableDataRepresentation.SimpleValueTableDataEntry(nrOfActiveProcessInstances));
            tableData.addRow(activeRow);
        }

        if(isCompletedProcessesIncluded(status)) {

        	List<TableDataRepresentation.TableDataEntry> completedRow = new ArrayList<TableDataRepresentation.TableDataEntry>(2);
            completedRow.add(new TableDataRepresentation.TextTableDataEntry("Total number of completed process instances", "__KEY_REPORTING.DEFAULT-REPORTS.PROCESS-DEFINITION-OVERVIEW.GENERAL-TABLE-COMPLETED-PROCESS-INSTANCES"));
            completedRow.add(new TableDataRepresentation.SimpleValueTableDataEntry(nrOfCompletedProcessInstances));
            tableData.addRow(completedRow);
        }

        // The table is added only after all its rows are built; generate calls this method first,
        // which makes it the report's first element.
        reportData.addReportDataElement(tableData);
    }
    
    
    /**
     * Unlike the tables, the chart ignores status: slices are sized by all instances matched by
     * the query, whatever their state.
     */
    protected void generateProcessInstancePieChart(ReportDataRepresentation reportData,SearchResponse searchResponse,ProcessEngine processEngine) {
        Map<String,Long> processInstanceData = getProcessInstanceData(searchResponse,processEngine);
        PieChartDataRepresentation pieChartRepresentation = createProcessInstancePieChart(processInstanceData);
        reportData.addReportDataElement(pieChartRepresentation);
    }

    /**
     * Slices are added in HashMap iteration order, so their order is not sorted and can differ
     * between runs.
     */
    protected PieChartDataRepresentation createProcessInstancePieChart(Map<String, Long> processDefinitionInstanceData) {
        PieChartDataRepresentation chart = new PieChartDataRepresentation();
        chart.setTitle("Total process instances overview");
        chart.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-DEFINITION-OVERVIEW.PROC-INST-CHART-TITLE");
        for(String processDefinitionName : processDefinitionInstanceData.keySet()) {
            chart.add(processDefinitionName,processDefinitionInstanceData.get(processDefinitionName));
        }
        return chart;
    }
    
    
    /**
     * Sums bucket doc counts per display name, skipping buckets with an empty key; two IDs both
     * named "Order" with 10 and 5 instances become one slice of 15.
     */
    protected Map<String,Long> getProcessInstanceData(SearchResponse searchResponse,ProcessEngine processEngine) {
        Map<String,Long> counts = new HashMap<String,Long>();
        Terms processDefinitionTerms = searchResponse.getAggregations().get(AGGREGATION_PROCESS_DEFINITIONS);
        if(processDefinitionTerms != null) {
            for (Terms.Bucket processDefinitionBucket : processDefinitionTerms.getBuckets()) {
                String processDefinitionId = (String) processDefinitionBucket.getKey();
                if(StringUtils.isNotEmpty(processDefinitionId)) {
                    String processDefinitionName = getProcessDefinitionName(processEngine, processDefinitionId);
                    if(StringUtils.isEmpty(processDefinitionName)) {
                        processDefinitionName = processDefinitionId;
                    }
                    if (!counts.containsKey(processDefinitionName)) {
                        // Seeding zero lets the next line add unconditionally, whether or not the
                        // name was seen before.
                        counts.put(processDefinitionName, new Long(0));
                    }
                    counts.put(processDefinitionName, counts.get(processDefinitionName) + processDefinitionBucket.getDocCount());
                }
            }
        }
        return counts;
    }
  
    
    /**
     * Returns the definition's name, or null when the repository does not know the ID; both the
     * chart and the detail table call it, so each ID is looked up twice per report.
     */
    protected String getProcessDefinitionName(ProcessEngine processEngine, String processDefinitionId) {
        try {
            // Activiti reports an unknown ID as ActivitiObjectNotFoundException, which is mapped
            // to null so callers can substitute the ID.
            ProcessDefinition processDefinition = processEngine.getRepositoryService().getProcessDefinition(processDefinitionId);
            String processDefinitionName = processDefinition.getName();
            return processDefinitionName;
        } catch(ActivitiObjectNotFoundException e) {
            return null;
        }
    }
}
