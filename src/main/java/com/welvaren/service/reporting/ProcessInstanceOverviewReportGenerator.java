/*
 * Builds a process-instance overview report for one process definition from Elasticsearch data: a
 * pie chart and a table of per-activity durations, a started/completed histogram, and a
 * master-detail table of the slowest instances with their variables. generate runs the activity
 * query once and feeds both activity views. It then runs the process-instance query, whose
 * duration-sorted hits and date aggregations feed the histogram, the slowest-instance ids and the
 * master table. Those ids drive a third query on variables, which are grouped per instance and
 * joined into detail tables by the source id field. Every query reads its date range, definition
 * id and status from the same parameter map, and a failed query yields an empty section rather
 * than a failed report. A parallel set of add/create...Report methods appends the same data as
 * String[] rows to a list.
 */
package com.welvaren.service.reporting;

import com.welvaren.domain.reporting.MasterDetailTableDataRepresentation;
import com.welvaren.domain.reporting.MultiBarChart;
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
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.lang3.tuple.Pair;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.FilteredQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogram;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.elasticsearch.search.aggregations.metrics.stats.extended.ExtendedStats;
import org.elasticsearch.search.aggregations.metrics.stats.extended.ExtendedStatsBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The bean name here and the ID constant below hold the same string; keep them equal when
 * renaming, since getID reports the constant while the container registers this name.
 */
@Component("report.generator.p.overview")
public class ProcessInstanceOverviewReportGenerator extends BaseReportGenerator  {
	
	private static final Logger logger = LoggerFactory.getLogger(ProcessInstanceOverviewReportGenerator.class);
    
    public static final String ID = "report.generator.p.overview";
    /**
     * These keys name the parameters in getParameters and are read back from the parameter map in
     * generate and the query helpers.
     */
    public static final String PARAM_PROCESSDEFINITION_ID = "processDefinitionId";
    public static final String PARAM_DATE_RANGE = "dateRange";
    public static final String PARAM_SLOW_PROCESS_INSTANCE_INTEGER = "slowProcessInstanceInteger";
    
    /**
     * Aggregation names shared by the query builders and the readers. If the two sides differ, the
     * lookup by name finds nothing, and the null checks leave the matching chart or table empty
     * instead of failing.
     */
    private static final String AGGREGATION_CREATE_TIME_FILTER = "createTimeFilter";
    private static final String AGGREGATION_CREATE_TIME_HISTOGRAM = "createTimeHistogram";
    private static final String AGGREGATION_END_TIME_FILTER = "endTimeFilter";
    private static final String AGGREGATION_END_TIME_HISTOGRAM = "endTimeHistogram";
    /**
     * Terms aggregation per activity name; each bucket carries the extended-stats sub-aggregation
     * named by AGGREGATION_STATISTICS, and the bucket ordering refers to that same name.
     */
    private static final String AGGREGATION_ACTIVITY_NAME_TERM = "activityNameTerm";
    private static final String AGGREGATION_STATISTICS = "statistics";
	
	
	
	@Override
    public String getID() {
        return ID;
    }
	
	/**
	 * Returns a translation key; getName gives the plain-text label.
	 */
	@Override
	public String getTitleKey() {
		return "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.TITLE";
    }
	
    @Override
    public String getName() {
        return "Process instances overview";
    }
    
    @Override
    public String getType() {
        return "report";
    }
    
    @Override
    public String getParameters(ObjectMapper objectMapper,
    		Map<String, Object> parameterValues) {
    	
    	// Parameters are added in a fixed order (process definition, date range, slow-instance
    	// count, status), each seeded with the value already in parameterValues under the matching
    	// key. parameterValues must be non-null, since get is called on it directly.
    	ParametersDefinition parameterDefinition = new ParametersDefinition();
        parameterDefinition.getParameters().add(createProcessDefinitionParameter(parameterValues.get(PARAM_PROCESSDEFINITION_ID)));
        parameterDefinition.getParameters().add(createDateRangeParameter(parameterValues.get(PARAM_DATE_RANGE)));
        // This definition defaults the slow-instance count to 10 when it is absent, but generate
        // falls back to 0 when the key is missing, so the 10 only reaches callers through this
        // definition.
        parameterDefinition.getParameters().add(createSlowProcessInstanceNumberParameter(parameterValues.get(PARAM_SLOW_PROCESS_INSTANCE_INTEGER)));
        // Status is read under the literal key "status", the same literal that generate and the
        // query helpers use, rather than a constant.
        parameterDefinition.getParameters().add(createProcessStatusParameter(parameterValues.get("status")));
        
        try {
            // On a JsonProcessingException the exception is dropped and the method falls through
            // to return null, so callers must handle a null definition.
            return objectMapper.writeValueAsString(parameterDefinition);
        } catch (JsonProcessingException e) {
            
        }

        return null;
	}
    
    
    
    /**
     * Label patterns per histogram granularity. Day and week share the same day-level pattern, and
     * hh is the 12-hour hour field.
     */
    protected FastDateFormat dateFormatterIntervalByHour = FastDateFormat.getInstance("dd/MM/yyyy - hh");
    protected FastDateFormat dateFormatterIntervalByDay = FastDateFormat.getInstance("dd/MM/yyyy");
    protected FastDateFormat dateFormatterIntervalByWeek = FastDateFormat.getInstance("dd/MM/yyyy");
    protected FastDateFormat dateFormatterIntervalByMonth = FastDateFormat.getInstance("MM/yyyy");
    protected FastDateFormat dateFormatterIntervalByYear = FastDateFormat.getInstance("yyyy");
    
    protected Parameter createProcessDefinitionParameter(Object value) {
    	
    	// All three helpers pass null as the second constructor argument. The last argument
    	// carries the current value, unchanged except for the slow-instance default.
    	return new Parameter(PARAM_PROCESSDEFINITION_ID, null, 
    			"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.PROCESS-DEFINITION", "processDefinition", value);
    }
    
    protected Parameter createDateRangeParameter(Object value) {
    	return new Parameter(PARAM_DATE_RANGE, null, "REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.DATE-RANGE", "dateRange", value);
    }
    
    protected Parameter createSlowProcessInstanceNumberParameter(Object value) {
    	// A null value becomes the Integer 10; any non-null value, including 0, is passed as is.
    	return new Parameter(PARAM_SLOW_PROCESS_INSTANCE_INTEGER, null, 
    			"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOW-PROC-INST-NUMBER", "integer", value != null ? value : 10);
    }
    
    @Override
    public ReportDataRepresentation generate(ProcessEngine processEngine,
            Client elasticSearchClient, String elasticSearchIndex, UserCache userCache, ObjectMapper objectMapper, Map<String, Object> parameterMap) {
        
    	// Sections are added to result in call order: activity pie chart, activity table,
    	// histogram, then the slowest-instances table.
    	ReportDataRepresentation result = new ReportDataRepresentation();
    	
    	// Cast to String: a non-string status in the map throws ClassCastException here, before
    	// any query runs.
    	String status = (String) parameterMap.get("status");
    	
        // One activity response feeds both the pie chart and the table, so the two always reflect
        // the same search.
        SearchResponse activityDurationResponse = getExecuteActivityDurationQuery(elasticSearchClient, elasticSearchIndex, parameterMap);
        generateActivityDurationPieChart(result, activityDurationResponse);
        generateActivityDurationTable(result, activityDurationResponse);
        
        SearchResponse processInstanceResponse = getExecuteProcessInstanceDurationQuery(elasticSearchClient, elasticSearchIndex, parameterMap);
        // The dates are parsed again here, after the same parse inside
        // getExecuteProcessInstanceDurationQuery. The histogram needs them to pick the axis type
        // that matches the interval the query used.
        Date startDate = getStartDate(parameterMap);
        Date endDate = getEndDate(parameterMap);
        generateTaskDateHistogram(result, processInstanceResponse, startDate, endDate); // Histogram of instances started/completed per interval
        // Ids of the duration-sorted hits, slowest first. The list is empty when the query failed
        // or fetched no hits.
        Collection<String> slowestProcessInstanceIds = getProcessInstanceIds(processInstanceResponse);

        // A missing count becomes 0 here, so the variable query asks for a size of 0 * 50 = 0. A
        // count of 10 asks for up to 500 variable documents. A non-Integer value makes the cast
        // throw.
        Integer nrOfSlowProcessInstancesToDisplay = (Integer) parameterMap.get(PARAM_SLOW_PROCESS_INSTANCE_INTEGER);
        Map<String, List<Pair<String, Object>>> processInstanceVariables = executeFetchVariableForSlowestProcessInstanceQuery(elasticSearchClient, elasticSearchIndex, nrOfSlowProcessInstancesToDisplay != null ? nrOfSlowProcessInstancesToDisplay : 0, slowestProcessInstanceIds, status); // Variables for top slow process instances
        generateSlowProcessInstancesTable(result, processInstanceResponse, processInstanceVariables);
        
        return result;
    }
    
    
    /**
     * Runs one search on process-instances that returns both the slowest instances and the
     * started/completed counts over time. Hits are sorted by duration descending and capped at
     * numberOfProcessInstancesToFetch; a null or non-positive count gives size 0, so only
     * aggregations come back. Any exception, including interruption or failure from get(), is
     * logged and null is returned.
     */
    protected SearchResponse executeProcessInstanceDurationQuery(Client elasticSearchClient, String elasticSearchIndex, String processDefinitionId,
    		Date startDate, Date endDate, Integer numberOfProcessInstancesToFetch, String status) {
        
        // generateTaskDateHistogram applies the same interval rule again when picking the x-axis
        // type, so both must call determineDateInterval with the same dates.
        DateHistogram.Interval dateInterval = determineDateInterval(startDate, endDate);

        SearchResponse searchResponse = null;
        
        try {
        	
        	SearchRequestBuilder basequery = createBaseQuery(elasticSearchClient, elasticSearchIndex, processDefinitionId, startDate, endDate, status);

        	// Aggregations run on the documents the base query already matched
        	// (processDefinitionId and timeStamp range). The two filter aggregations narrow those
        	// further to createTime, respectively endTime, within the inclusive range. Each bucket
        	// is a date histogram at the chosen interval.
        	searchResponse = basequery
            		.addSort("duration", SortOrder.DESC)
            		.setSize(numberOfProcessInstancesToFetch != null && numberOfProcessInstancesToFetch > 0 ? numberOfProcessInstancesToFetch : 0)
                    .addAggregation(new FilterAggregationBuilder(AGGREGATION_CREATE_TIME_FILTER)
                    		.filter(applyStatusProcessFilter(FilterBuilders.rangeFilter("createTime").gte(startDate).lte(endDate), status) )
                    		.subAggregation(new DateHistogramBuilder(AGGREGATION_CREATE_TIME_HISTOGRAM)
                    		.field("createTime")
                    		.interval(dateInterval)))
                    .addAggregation(new FilterAggregationBuilder(AGGREGATION_END_TIME_FILTER)
                    		.filter(applyStatusProcessFilter(FilterBuilders.rangeFilter("endTime").gte(startDate).lte(endDate), status))
                    		.subAggregation(new DateHistogramBuilder(AGGREGATION_END_TIME_HISTOGRAM)
                    		.field("endTime")
                    		.interval(dateInterval)))
                    .execute().get();
        } catch (Exception e) {
            // Every reader that generate uses with this response checks for null: the histogram,
            // the id list and the slowest-instances table.
            logger.warn("Could not execute query for process instance durations", e);
        }
        
        return searchResponse;
    }

    /**
     * Shared base search: process-instances documents whose processDefinitionId matches the term
     * exactly and that pass the inclusive timeStamp range filter, which goes through
     * applyStatusProcessFilter with the status. Callers add sorting, size and aggregations.
     */
    protected SearchRequestBuilder createBaseQuery(Client elasticSearchClient,
    		String elasticSearchIndex, String processDefinitionId, Date startDate,
    		Date endDate, String status) {
    	return elasticSearchClient.prepareSearch(elasticSearchIndex).setTypes("process-instances")
    	.setQuery(new FilteredQueryBuilder(new TermQueryBuilder("processDefinitionId", processDefinitionId),
        		applyStatusProcessFilter(FilterBuilders.rangeFilter("timeStamp").gte(startDate).lte(endDate), status) ));
	}

	/**
	 * Searches process-instance-activities under the same definition and timeStamp filter and
	 * groups by the exact activity name. A terms size of 0 asks for all terms rather than a top-N
	 * list. Buckets are ordered by the sum of duration from the statistics sub-aggregation,
	 * descending (the false flag). Only the aggregations of the response are read.
	 */
	protected SearchResponse executeActivityDurationQuery(Client elasticSearchClient, String elasticSearchIndex, String processDefinitionId,
			Date startDate, Date endDate, String status) {
        
        SearchResponse searchResponse = null;
        
        try {
            searchResponse = elasticSearchClient.prepareSearch(elasticSearchIndex).setTypes("process-instance-activities")
            		.setQuery(new FilteredQueryBuilder(new TermQueryBuilder("processDefinitionId", processDefinitionId),
            				applyStatusProcessFilter(FilterBuilders.rangeFilter("timeStamp").gte(startDate).lte(endDate), status) ))
            		.addAggregation(new TermsBuilder(AGGREGATION_ACTIVITY_NAME_TERM)
                    		.field("activityName._exact_name")
                    		.size(0)
                    		.order(org.elasticsearch.search.aggregations.bucket.terms.Terms.Order.aggregation(AGGREGATION_STATISTICS, "sum", false))
                    		.subAggregation(new ExtendedStatsBuilder(AGGREGATION_STATISTICS).field("duration")))
                    .execute().get();
        } catch (Exception e) {
            // Returns null on failure; getActivityDurationData and getActivityDurationTableData
            // both turn that into empty data.
            logger.warn("Could not execute activity duration query", e);
        }
        
        return searchResponse;
    }
    
    /**
     * Fetches variable documents for the given instance ids and groups them by processInstanceId
     * into name/value pairs. Hits are sorted by name ascending and appended in hit order, so each
     * list comes out sorted by variable name. The size is an overall cap: with 10 instances at
     * most 500 variables come back in total, not 50 guaranteed per instance.
     */
    protected Map<String, List<Pair<String, Object>>> executeFetchVariableForSlowestProcessInstanceQuery(Client elasticSearchClient,
    		String elasticSearchIndex, int nrOfSlowProcessInstances, Collection<String> processInstanceIds, String status) {
        
        Map<String, List<Pair<String, Object>>> result = new HashMap<>();
        SearchResponse searchResponse = null;
        
        try {
            // minimumMatch(1) requires processInstanceId to equal at least one of the ids. The
            // status filter is applied to the variable documents themselves.
            searchResponse = elasticSearchClient.prepareSearch(elasticSearchIndex)
            		.setTypes("variables")
            		.setSize(nrOfSlowProcessInstances * 50) // room for up to 50 variables per process instance
            		.setQuery(new FilteredQueryBuilder(
		        				new TermsQueryBuilder("processInstanceId", processInstanceIds)
		            			.minimumMatch(1), applyStatusProcessFilter(status)))
            		.addSort("name", SortOrder.ASC)
                    .execute().get();
            
            SearchHits searchHits = searchResponse.getHits();
            for (SearchHit searchHit : searchHits) {
            	
                Map<String, Object> variableData = searchHit.getSource();
                String processInstanceId = (String) variableData.get("processInstanceId");
                
                // The list is created before the value check, so an instance whose variables all
                // lack a recognized value field still gets an empty list.
                if (!result.containsKey(processInstanceId)) {
                	result.put(processInstanceId, new ArrayList<Pair<String, Object>>());
                }
                
                Object value = getVariableValue(variableData);
                // Variables for which getVariableValue finds no field, or finds a null value, are
                // dropped.
                if (value != null) {
                	result.get(processInstanceId).add(Pair.of((String) variableData.get("name"), value));
                }
            }
            
        } catch (Exception e) {
            // Any failure, including a cast error on one hit, stops processing; pairs collected
            // before that point stay in the returned map.
            logger.warn("Could not fetch variables for slowest process instances", e);
        }
        
        return result;
    }


    
    
    /**
     * Picks DAY up to 32 days, MONTH above 32 and up to 450 days, and YEAR above 450 days. The
     * (long) cast applies to the one-day product 86,400,000 before multiplying, since 86,400,000 *
     * 32 = 2,764,800,000 exceeds the int range. Example: 60 days is 5,184,000,000 ms, which is
     * above 2,764,800,000 and below 38,880,000,000, so MONTH. A negative difference falls to DAY.
     * Neither date may be null.
     */
    protected DateHistogram.Interval determineDateInterval(Date startDate, Date endDate) {
        long dateDifference = endDate.getTime() - startDate.getTime();
        
        // Default is daily interval
        DateHistogram.Interval dateInterval = DateHistogram.Interval.DAY;
        
        if (dateDifference > (long)(24*60*60*1000)*32){ // Larger than 32 days, use months
            if(dateDifference > (long)(24*60*60*1000)*450){ // More than 450 days, use years
                dateInterval = DateHistogram.Interval.YEAR;
            }else{
                dateInterval = DateHistogram.Interval.MONTH;
            }
        }
        
        return dateInterval;
    }
    
    
    /**
     * Always adds the chart to result. When the response is null or lacks either filter
     * aggregation, the chart carries only its titles and axis types. The x-axis type mirrors the
     * query interval; for example, a 60-day range yields MONTH and so date_month.
     */
    protected void generateTaskDateHistogram(ReportDataRepresentation result, SearchResponse searchResponse, Date startDate, Date endDate) {
        
    	MultiBarChart histogramBartChart = new MultiBarChart();
    	histogramBartChart.setTitle("Process instance counts");
    	histogramBartChart.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.HISTOGRAM-TITLE");
    	histogramBartChart.setDescriptionKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.HISTOGRAM-DESCRIPTION");
    	histogramBartChart.setyAxisType("count");
    	 
    	DateHistogram.Interval interval = determineDateInterval(startDate, endDate);
    	
    	histogramBartChart.setxAxisType("date_day");
    	if (DateHistogram.Interval.MONTH.equals(interval)) {
    		histogramBartChart.setxAxisType("date_month"); 
    	} else if (DateHistogram.Interval.YEAR.equals(interval)) {
    		histogramBartChart.setxAxisType("date_year");
    	}
    	 
        result.addReportDataElement(histogramBartChart);
        
        if (searchResponse != null) {
            Aggregations aggregations = searchResponse.getAggregations();
            Filter createTimeFilter = aggregations.get(AGGREGATION_CREATE_TIME_FILTER);
            Filter endTimeFilter = aggregations.get(AGGREGATION_END_TIME_FILTER);
            
            // Both filters must be present for either series to be added. A missing histogram
            // inside a present filter yields an empty list for that series.
            if (createTimeFilter != null && endTimeFilter != null) {
            	
                DateHistogram createTimeHistogram = createTimeFilter.getAggregations().get(AGGREGATION_CREATE_TIME_HISTOGRAM);
                DateHistogram endTimeHistogram = endTimeFilter.getAggregations().get(AGGREGATION_END_TIME_HISTOGRAM);
                
                List<List<Object>> createTimeValues = new ArrayList<>();
                if (createTimeHistogram != null) {
                    // Each bucket becomes a two-element row [bucket start as java.util.Date,
                    // document count]. getKeyAsDate returns a Joda DateTime, hence toDate().
                    for (DateHistogram.Bucket bucket : createTimeHistogram.getBuckets()) {
                    	List<Object> objects = new ArrayList<>();
                        objects.add(bucket.getKeyAsDate().toDate());
                        objects.add(bucket.getDocCount());
                        createTimeValues.add(objects);
                    }
                }

                List<List<Object>> endTimeValues = new ArrayList<>();
                if (endTimeHistogram != null) {
                    for (DateHistogram.Bucket bucket : endTimeHistogram.getBuckets()) {
                    	List<Object> objects = new ArrayList<>();
                        objects.add(bucket.getKeyAsDate().toDate());
                        objects.add(bucket.getDocCount());
                        endTimeValues.add(objects);
                    }
                }

                // Both series go through ReportingDataUtil.normalizeHistogramValues together; the
                // left result becomes the started series and the right the completed one.
                Pair<List<List<Object>>, List<List<Object>>> normalizedValues = ReportingDataUtil.normalizeHistogramValues(createTimeValues, endTimeValues);
                histogramBartChart.addValue("started", normalizedValues.getLeft());
                histogramBartChart.addValue("completed", normalizedValues.getRight());
            }
            
            
        }
    }

    /**
     * Same extraction as generateTaskDateHistogram, but returns the two series in a map under
     * started and completed instead of filling a chart. It expects a non-null response; a response
     * lacking either filter gives an empty map.
     */
    protected Map<String, List<List<Object>>> getTaskDateHistogramData(SearchResponse searchResponse) {
        
        Map<String, List<List<Object>>> reportData = new HashMap<>();
        
        Aggregations aggregations = searchResponse.getAggregations();
        Filter createTimeFilter = aggregations.get(AGGREGATION_CREATE_TIME_FILTER);
        Filter endTimeFilter = aggregations.get(AGGREGATION_END_TIME_FILTER);
        
        if (createTimeFilter != null && endTimeFilter != null) {
        	
            DateHistogram createTimeHistogram = createTimeFilter.getAggregations().get(AGGREGATION_CREATE_TIME_HISTOGRAM);
            DateHistogram endTimeHistogram = endTimeFilter.getAggregations().get(AGGREGATION_END_TIME_HISTOGRAM);
            
            List<List<Object>> createTimeValues = new ArrayList<>();
            if (createTimeHistogram != null) {
                for (DateHistogram.Bucket bucket : createTimeHistogram.getBuckets()) {
                	List<Object> objects = new ArrayList<>();
                    objects.add(bucket.getKeyAsDate().toDate());
                    objects.add(bucket.getDocCount());
                    createTimeValues.add(objects);
                }
            }

            List<List<Object>> endTimeValues = new ArrayList<>();
            if (endTimeHistogram != null) {
                for (DateHistogram.Bucket bucket : endTimeHistogram.getBuckets()) {
                	List<Object> objects = new ArrayList<>();
                    objects.add(bucket.getKeyAsDate().toDate());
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
     * Same interval-to-axis mapping as in generateTaskDateHistogram: date_day for DAY, date_month
     * for MONTH, date_year for YEAR.
     */
    protected String getAxisType(Date startDate, Date endDate) {
    	DateHistogram.Interval interval = determineDateInterval(startDate, endDate);
    	 
    	String axisTixType = "date_day";
    	if (DateHistogram.Interval.MONTH.equals(interval)) {
    		return "date_month"; 
    	} else if (DateHistogram.Interval.YEAR.equals(interval)) {
    		return "date_year";
    	}
    	
    	return axisTixType;
    }
    
    /**
     * Adds the pie chart even when the activity query failed; the chart is then empty.
     */
    protected void generateActivityDurationPieChart(ReportDataRepresentation result, SearchResponse searchResponse) {
    	Map<String, Double> activityDurationData = getActivityDurationData(searchResponse);
    	PieChartDataRepresentation activityDurationPieChart=createActivityDurationPieChart(activityDurationData);
        result.addReportDataElement(activityDurationPieChart);
    }
    
    /**
     * Slices follow the key order of the given map. The HashMap from getActivityDurationData does
     * not keep the descending-sum order of the aggregation buckets.
     */
    protected PieChartDataRepresentation createActivityDurationPieChart(Map<String, Double> activitiDurationData) {
    	PieChartDataRepresentation pieChart = new PieChartDataRepresentation();
    	pieChart.setTitle("Process steps total time");
    	pieChart.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.ACTIVITY-DURATION-CHART-TITLE");
    	pieChart.setDescriptionKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.ACTIVITY-DURATION-CHART-DESCRIPTION");
    	for(String activitiDuration : activitiDurationData.keySet()){
    	     pieChart.add(activitiDuration,activitiDurationData.get(activitiDuration));
    	}
    	 
		return pieChart;
    }

    /**
     * Maps each activity name to its total duration after convertToHours. Buckets without
     * statistics are skipped. A null response gives an empty map.
     */
    protected Map<String, Double> getActivityDurationData(SearchResponse searchResponse) {
    	
        Map<String, Double> reportData = new HashMap<>();
        if (searchResponse == null) {
            return reportData;
        }
        
        Aggregations aggregations = searchResponse.getAggregations();
        Terms termsAggregation = aggregations.get(AGGREGATION_ACTIVITY_NAME_TERM);
        
        if (termsAggregation != null) {
            for (Terms.Bucket termsBucket : termsAggregation.getBuckets()) {
                // The cast relies on the statistics sub-aggregation being the ExtendedStats built
                // in executeActivityDurationQuery.
                ExtendedStats stats = (ExtendedStats) termsBucket.getAggregations().get(AGGREGATION_STATISTICS);
                if (stats != null) {
                	reportData.put(termsBucket.getKey(), ReportingDataUtil.convertToHours(stats.getSum()));
                }
            }
        }
        
        return reportData;
    }
    
    /**
     * Goes through getActivityDurationTableData, which handles a null response and keeps bucket
     * order, then through createActivityDurationTable.
     */
    protected void generateActivityDurationTable(ReportDataRepresentation result, SearchResponse searchResponse) {
    	Map<String, ExtendedStats> activityDurationTableData = getActivityDurationTableData(searchResponse);
    	TableDataRepresentation generateActivityDurationTable=createActivityDurationTable(activityDurationTableData);
    	result.addReportDataElement(generateActivityDurationTable);
    }
    
    /**
     * Builds the same seven-column table directly from a response, titled Activity duration
     * details rather than Activity durations. The response must be non-null, since getAggregations
     * is called on it without a check.
     */
    protected TableDataRepresentation generateActivityDurationTable(SearchResponse searchResponse) {
    	
        TableDataRepresentation tableData = new TableDataRepresentation();
        tableData.setTitle("Activity duration details");
        tableData.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.ACTIVITY-DURATION-TABLE-TITLE");
        tableData.setDescriptionKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.ACTIVITY-DURATION-TABLE-DESCRIPTION");
        // Column names, translation keys and centering flags line up by position; only the
        // activity-name column is not centered.
        tableData.setColumnNames(Arrays.asList("Activity", "Count", "Sum", "Min duration", "Max duration", "Average duration", "Stddev duration"));
        tableData.setColumnNameKeys(Arrays.asList(
        		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.ACTIVITY-DURATION-TABLE-ACTIVITY",
        		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.COUNT",
        		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SUM",
        		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.MIN-DURATION",
        		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.MAX-DURATION",
        		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.AVERAGE",
        		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.STDDEV"));
        tableData.setColumnsCentered(Arrays.asList(false, true, true, true, true, true, true));
        
        Aggregations aggregations = searchResponse.getAggregations();
        Terms termsAggregation = aggregations.get(AGGREGATION_ACTIVITY_NAME_TERM);
        
        if (termsAggregation != null) {
            for (Terms.Bucket termsBucket : termsAggregation.getBuckets()) {
            	
                ExtendedStats stats = (ExtendedStats) termsBucket.getAggregations().get(AGGREGATION_STATISTICS);
                
                if (stats != null) {
                	
                	// Cells follow the column order: name, raw count, then sum, min, max, average
                	// and standard deviation, each passed through convertToHours.
                	List<TableDataRepresentation.TableDataEntry> row = new ArrayList<>();

                	row.add(new TableDataRepresentation.SimpleValueTableDataEntry(termsBucket.getKey()));            	
                	row.add(new TableDataRepresentation.SimpleValueTableDataEntry(stats.getCount()));
                    row.add(new TableDataRepresentation.SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stats.getSum())));
                    row.add(new TableDataRepresentation.SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stats.getMin())));
                    row.add(new TableDataRepresentation.SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stats.getMax())));
                    row.add(new TableDataRepresentation.SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stats.getAvg())));
                    row.add(new TableDataRepresentation.SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stats.getStdDeviation())));
                    
                    tableData.addRow(row);
                }
            }
        }
        
        return tableData;
    }
    
    /**
     * Rows come out in the iteration order of reportData; with the LinkedHashMap from
     * getActivityDurationTableData, that is descending total duration.
     */
    protected TableDataRepresentation createActivityDurationTable(Map<String, ExtendedStats> reportData) {
    	
        TableDataRepresentation tableData = new TableDataRepresentation();
        tableData.setTitle("Activity durations");
        tableData.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.ACTIVITY-DURATION-TABLE-TITLE");
        tableData.setDescriptionKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.ACTIVITY-DURATION-TABLE-DESCRIPTION");
        tableData.setColumnNames(Arrays.asList("Activity", "Count", "Sum", "Min duration", "Max duration", "Average duration", "Stddev duration"));
        tableData.setColumnNameKeys(Arrays.asList(
        		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.ACTIVITY-DURATION-TABLE-ACTIVITY",
        		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.COUNT",
        		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SUM",
        		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.MIN-DURATION",
        		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.MAX-DURATION",
        		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.AVERAGE",
        		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.STDDEV"));
        
        tableData.setColumnsCentered(Arrays.asList(false, true, true, true, true, true, true));
        
        for(String key  : reportData.keySet()){
            
            List<TableDataRepresentation.TableDataEntry> row = new ArrayList<>();
            ExtendedStats stat =reportData.get(key);
            row.add(new TableDataRepresentation.SimpleValueTableDataEntry(key));
        	row.add(new TableDataRepresentation.SimpleValueTableDataEntry(stat.getCount()));
            row.add(new TableDataRepresentation.SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stat.getSum())));
            row.add(new TableDataRepresentation.SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stat.getMin())));
            row.add(new TableDataRepresentation.SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stat.getMax())));
            row.add(new TableDataRepresentation.SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stat.getAvg())));
            row.add(new TableDataRepresentation.SimpleValueTableDataEntry(ReportingDataUtil.convertToHours(stat.getStdDeviation())));
            tableData.addRow(row);
        }
   
        return tableData;
    }
    
    /**
     * Keeps the ExtendedStats object per activity in bucket order, thanks to the LinkedHashMap, so
     * the table and export rows share the aggregation's descending-sum order. A null response
     * gives an empty map, and buckets without statistics are skipped.
     */
    protected Map<String, ExtendedStats> getActivityDurationTableData(SearchResponse searchResponse) {
        Map<String, ExtendedStats> reportData = new LinkedHashMap<>();
        if (searchResponse == null) {
            return reportData;
        }
        Aggregations aggregations = searchResponse.getAggregations();
        Terms termsAggregation = aggregations.get(AGGREGATION_ACTIVITY_NAME_TERM);
        
        if (termsAggregation != null) {
            for (Terms.Bucket termsBucket : termsAggregation.getBuckets()) {
            	
                ExtendedStats stats = (ExtendedStats) termsBucket.getAggregations().get(AGGREGATION_STATISTICS);
                
                if (stats != null) {
                	reportData.put(termsBucket.getKey(), stats);
                }
            }
        }
        
        return reportData;
    }

    /**
     * Reads the id field from each hit's source, not the search hit id; these are the values
     * passed to the processInstanceId terms query. Order follows the duration-descending sort.
     */
    protected Collection<String> getProcessInstanceIds(SearchResponse slowProcessInstancesReponse) {
    	
        List<String> ids = new ArrayList<>();
        if (slowProcessInstancesReponse == null) {
            return ids;
        }
        
        SearchHits searchHits = slowProcessInstancesReponse.getHits();
        for (Iterator<SearchHit> it = searchHits.iterator(); it.hasNext();) {
            SearchHit searchHit = it.next();
            ids.add((String) searchHit.getSource().get("id"));
        }
        return ids;
    }
    
    /**
     * Returns the value of the first key present, checked in the order string, boolean, long,
     * integer, double, short, date, json. Presence is tested with containsKey, so a document whose
     * stringValue maps to null returns null even if another value field is set. Example: {name:
     * amount, longValue: 5} returns 5.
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
        	// Dates may arrive as a Date, returned as is, or as a Long treated as epoch
        	// milliseconds. Any other type is returned unchanged.
        	Object date = variableData.get("dateValue");
        	if (date instanceof Date) {
        		return (Date)date;
        	} else if (date instanceof Long) {
        		return new Date((Long)date);
        	} else {
        		return date;
        	}
        } else if (variableData.containsKey("jsonValue")) {
            return variableData.get("jsonValue");
        }
    	
    	return null;
    }
    
    /**
     * Builds the ordered source map, then the master-detail table, and adds it to result. A null
     * response still adds a table with headers and no rows.
     */
    protected void generateSlowProcessInstancesTable(ReportDataRepresentation result,
    		SearchResponse slowProcessInstancesReponse, Map<String, List<Pair<String, Object>>> processInstanceVariables) {
    	
    	Map<String, Map<String, Object>> slowProcessInstancesTableData = getSlowProcessInstancesTableData(slowProcessInstancesReponse);
    	MasterDetailTableDataRepresentation slowProcessInstancesTable=createSlowProcessInstancesTable(slowProcessInstancesTableData,processInstanceVariables);
    	result.addReportDataElement(slowProcessInstancesTable);
    }
    
    /**
     * Keyed by the search hit id, with the hit source as value; the LinkedHashMap keeps the
     * duration-descending order of the hits.
     */
    protected Map<String, Map<String, Object>> getSlowProcessInstancesTableData(SearchResponse slowProcessInstancesReponse) {
    	Map<String, Map<String, Object>> reportData = new LinkedHashMap<>();
    	if (slowProcessInstancesReponse == null) {
    		return reportData;
    	}
    	SearchHits searchHits = slowProcessInstancesReponse.getHits();
    	for (Iterator<SearchHit> it = searchHits.iterator(); it.hasNext();) {
            SearchHit searchHit = it.next();
            reportData.put(searchHit.getId(), searchHit.getSource());
        }
        
        return reportData;
    }
    
    /**
     * For each instance, adds one master row and one detail table in the same order, so the nth
     * detail table belongs to the nth row. Variables are looked up by the source id field, not by
     * the map key. An instance with no entry still gets an empty Variables table.
     */
    protected MasterDetailTableDataRepresentation createSlowProcessInstancesTable(Map<String, Map<String, Object>> reportData,Map<String, List<Pair<String, Object>>> processInstanceVariables) {
    	
        MasterDetailTableDataRepresentation tableData = new MasterDetailTableDataRepresentation();
        tableData.setTitle("Slowest process instances");
        tableData.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-TITLE");
        tableData.setDescriptionKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-DESCRIPTION");
        tableData.setShowRowIndex(true);
        
        tableData.setColumnNames(Arrays.asList("Duration", "Internal ID", "Business key"));
        tableData.setColumnNameKeys(Arrays.asList(
        		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-ACTIVITI-DURATION",
        		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-ID",
        		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-BUSINESS-KEY"));
        tableData.setColumnsCentered(Arrays.asList(false, false, false, false, false));

        for(String reportVal : reportData.keySet()){
            
        	Map<String, Object> source= reportData.get(reportVal);
            List<TableDataRepresentation.TableDataEntry> row = new ArrayList<>(2);
            // source.get("duration") must be a Number; any other type throws ClassCastException
            // here.
            row.add(new TableDataRepresentation.SimpleValueTableDataEntry(ReportingDataUtil.convertToHours((Number)source.get("duration"))));
            String processInstanceId = (String) source.get("id");
            row.add(new TableDataRepresentation.SimpleValueTableDataEntry(processInstanceId));
            row.add(new TableDataRepresentation.SimpleValueTableDataEntry(source.get("businessKey")));
            
            tableData.addRow(row);
            
            TableDataRepresentation detailTableData = new TableDataRepresentation();
            detailTableData.setTitle("Variables");
            detailTableData.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-VARIABLES");
            detailTableData.setColumnNames(Arrays.asList("Variable name", "Variable value"));
            detailTableData.setColumnNameKeys(Arrays.asList(
            		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-VARIABLE-NAME",
            		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-VARIABLE-VALUE"));
            
            if (processInstanceVariables.containsKey(processInstanceId)) {
            	for (Pair<String, Object> variablePair : processInstanceVariables.get(processInstanceId)) {
            		List<TableDataRepresentation.TableDataEntry> detailRow = new ArrayList<>(2);
                	detailRow.add(new TableDataRepresentation.SimpleValueTableDataEntry(variablePair.getLeft()));
                	detailRow.add(new TableDataRepresentation.SimpleValueTableDataEntry(variablePair.getRight()));
                	detailTableData.addRow(detailRow);
                }
            }
            
            tableData.addDetailTable(detailTableData);
        }
        
        return tableData;
    }
    
    /**
     * Builds the same master-detail table directly from a response, with translation keys only and
     * no plain-text titles or column names. The response and the variables map must be non-null.
     */
    protected MasterDetailTableDataRepresentation generateSlowProcessInstancesTable(SearchResponse slowProcessInstancesReponse, Map<String, List<Pair<String, Object>>> processInstanceVariables) {
        
    	MasterDetailTableDataRepresentation tableData = new MasterDetailTableDataRepresentation();
        tableData.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-TITLE");
        tableData.setDescriptionKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-DESCRIPTION");
        tableData.setShowRowIndex(true);
        
        tableData.setColumnNameKeys(Arrays.asList(
        		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-ACTIVITI-DURATION",
        		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-ID",
        		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-BUSINESS-KEY"));
        tableData.setColumnsCentered(Arrays.asList(false, false, false, false, false));
        
        SearchHits searchHits = slowProcessInstancesReponse.getHits();
        for (Iterator<SearchHit> it = searchHits.iterator(); it.hasNext();) {
            SearchHit searchHit = it.next();
            
            List<TableDataRepresentation.TableDataEntry> row = new ArrayList<>(2);
            
            Map<String, Object> source = searchHit.getSource();
            
            row.add(new TableDataRepresentation.SimpleValueTableDataEntry(ReportingDataUtil.convertToHours((Number)source.get("duration"))));
            String processInstanceId = (String) source.get("id");
            row.add(new TableDataRepresentation.SimpleValueTableDataEntry(processInstanceId));
            row.add(new TableDataRepresentation.SimpleValueTableDataEntry(source.get("businessKey")));
            
            tableData.addRow(row);
            
            TableDataRepresentation detailTableData = new TableDataRepresentation();
            detailTableData.setTitleKey("REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-VARIABLES");
            detailTableData.setColumnNameKeys(Arrays.asList(
            		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-VARIABLE-NAME",
            		"REPORTING.DEFAULT-REPORTS.PROCESS-INSTANCES-OVERVIEW.SLOWEST-PROCESS-INSTANCES-VARIABLE-VALUE"));
            
            if (processInstanceVariables.containsKey(processInstanceId)) {
            	for (Pair<String, Object> variablePair : processInstanceVariables.get(processInstanceId)) {
            		List<TableDataRepresentation.TableDataEntry> detailRow = new ArrayList<>(2);
                	detailRow.add(new TableDataRepresentation.SimpleValueTableDataEntry(variablePair.getLeft()));
                	detailRow.add(new TableDataRepresentation.SimpleValueTableDataEntry(variablePair.getRight()));
                	detailTableData.addRow(detailRow);
                }
            }
            
            tableData.addDetailTable(detailTableData);
        }
        
        return tableData;
    }

    /**
     * Export form of the pie chart: appends four rows to data. They are a title row, a header row
     * of activity names, a row of their durations as strings, and a separator row holding a single
     * newline.
     */
    protected void addActivityDurationReport(List<String[]> data, SearchResponse searchResponse) {
    	Map<String, Double> activityDurationData = getActivityDurationData(searchResponse);
    	createActivityDurationReport(data, activityDurationData);
    }
    
    protected void createActivityDurationReport(List<String[]> data, Map<String, Double> activityDurationData) {
    	String[] titleReport = {"Process steps total time"};
    	List<String> headerList = new ArrayList<>();
    	List<String> valueList = new ArrayList<>();
    	
    	// Header and value rows are filled in one pass over the same map, so column n of each
    	// describes the same activity. Example: {Review=1.5} gives header [Review] and values
    	// [1.5].
    	for(String reportVal : activityDurationData.keySet()){
    		headerList.add(reportVal);
    		valueList.add(activityDurationData.get(reportVal).toString());
    	}
    	
    	String[] header = headerList.toArray(new String[headerList.size()]);
		String[] value = valueList.toArray(new String[valueList.size()]);
    	String[] carriageReturn = {"\n"};
    	
    	data.add(titleReport);
    	data.add(header);
    	data.add(value);
    	data.add(carriageReturn);
    }
    
    protected void addActivityDurationTableReport(List<String[]> data, SearchResponse searchResponse) {
    	Map<String, ExtendedStats> activityDurationTableData = getActivityDurationTableData(searchResponse);
    	createActivityDurationTableReport(data, activityDurationTableData);
    }
    
    /**
     * Appends a title row, a seven-column header, one row per activity in map order, then a
     * newline separator row. Numbers become strings by concatenation with the empty string, so a
     * count of 3 becomes the text 3.
     */
    protected void createActivityDurationTableReport(List<String[]> data, Map<String, ExtendedStats> activityDurationTableData) {
    	List<String[]> valueDetailList = new ArrayList<>();
    	for(String activityName : activityDurationTableData.keySet()){
    		List<String> valueDefDetailList = new ArrayList<>();
    		ExtendedStats stat=activityDurationTableData.get(activityName);
    		valueDefDetailList.add(activityName);
    		valueDefDetailList.add(stat.getCount()+"");
    		valueDefDetailList.add(ReportingDataUtil.convertToHours(stat.getSum())+"");
    		valueDefDetailList.add(ReportingDataUtil.convertToHours(stat.getMin())+"");
    		valueDefDetailList.add(ReportingDataUtil.convertToHours(stat.getMax())+"");
    		valueDefDetailList.add(ReportingDataUtil.convertToHours(stat.getAvg())+"");
    		valueDefDetailList.add(ReportingDataUtil.convertToHours(stat.getStdDeviation())+"");
    		String[] valueArray=valueDefDetailList.toArray(new String[valueDefDetailList.size()]);
            valueDetailList.add(valueArray);	
    	}
    	String[] titleReport = {"Activity duration details"};
    	// These header labels differ from the on-screen table (Min. duration, Average, Standard
    	// deviation), but the column order is the same.
    	String[] headerDefDetail = {"Activity","Count","Sum","Min. duration", "Max. duration", "Average", "Standard deviation"};
    	String[] carriageReturn = {"\n"};
    	
    	
   	    data.add(titleReport);
   	    data.add(headerDefDetail);
   	    data.addAll(valueDetailList);
   	    data.add(carriageReturn);
    }
    

    
    /**
     * Export form of the slowest-instances table; a null response appends only the title, header
     * and separator rows.
     */
    protected void addSlowProcessInstancesTableReport(List<String[]> data, SearchResponse searchResponse) {
        Map<String, Map<String, Object>> slowProcessInstancesTableData = getSlowProcessInstancesTableData(searchResponse);
        createSlowProcessInstancesTableReport(data, slowProcessInstancesTableData);
    }
    
    protected void createSlowProcessInstancesTableReport(List<String[]> data, Map<String, Map<String, Object>> slowProcessInstancesTableData){
    	List<String[]> valueDetailList = new ArrayList<>();
    	
    	for(String reportVal : slowProcessInstancesTableData.keySet()){
    		
    		List<String> valueDefDetailList = new ArrayList<>();
    		Map<String, Object> source = slowProcessInstancesTableData.get(reportVal);
    		
    		// The duration passes through convertToHours, as in the on-screen table. A missing
    		// businessKey becomes an empty string, while the id is concatenated directly, so a
    		// missing id appears as the text null.
    		valueDefDetailList.add(""+ReportingDataUtil.convertToHours((Number)source.get("duration")));
    		valueDefDetailList.add(""+(String) source.get("id"));
    		String businessKey="";
    		if(source.get("businessKey")!=null)
    			businessKey=""+source.get("businessKey");
    		
    		valueDefDetailList.add(businessKey);
    		
    		String[] valueArray=valueDefDetailList.toArray(new String[valueDefDetailList.size()]);
            valueDetailList.add(valueArray);
    	}
   	    String[] titleReport = {"Slowest process instances"};
	   	String[] headerDefDetail = {"Duration","Internal Id","Business Key"};
	   	String[] carriageReturn = {"\n"};
	   	
        data.add(titleReport);
    	data.add(headerDefDetail);
	    data.addAll(valueDetailList);
	    data.add(carriageReturn);
    }
    
    /**
     * Unpacks the parameter map for executeProcessInstanceDurationQuery. A null count is passed
     * through and becomes size 0 there, and a non-Integer count makes the cast throw.
     */
    protected SearchResponse getExecuteProcessInstanceDurationQuery(Client elasticSearchClient, String elasticSearchIndex, Map<String, Object> parameterMap) {
    	String status = (String) parameterMap.get("status");
    	String processDefinitionId = (String) parameterMap.get(PARAM_PROCESSDEFINITION_ID);
        Integer nrOfSlowProcessInstancesToDisplay = (Integer) parameterMap.get(PARAM_SLOW_PROCESS_INSTANCE_INTEGER);
    	Date startOfStartDate = getStartDate(parameterMap);
    	Date endOfEndDate = getEndDate(parameterMap);
    	return executeProcessInstanceDurationQuery(elasticSearchClient, elasticSearchIndex, processDefinitionId, startOfStartDate, endOfEndDate, nrOfSlowProcessInstancesToDisplay, status);
	}    
    
    /**
     * Same unpacking for the activity query, which needs no count.
     */
    protected SearchResponse getExecuteActivityDurationQuery(Client elasticSearchClient, String elasticSearchIndex, Map<String, Object> parameterMap) {
    	
    	String status = (String) parameterMap.get("status");
    	String processDefinitionId = (String) parameterMap.get(PARAM_PROCESSDEFINITION_ID);
    	Date startOfStartDate = getStartDate(parameterMap);
    	Date endOfEndDate = getEndDate(parameterMap);
    	return executeActivityDurationQuery(elasticSearchClient, elasticSearchIndex, processDefinitionId, startOfStartDate, endOfEndDate, status);
	}

	/**
	 * Expects parameterMap to hold a map under dateRange with an ISO 8601 startDate string; a
	 * missing dateRange map throws NullPointerException here. The parsed date goes through
	 * ReportingDataUtil.getStartOfDay.
	 */
	@SuppressWarnings("unchecked")
	protected Date getStartDate(Map<String, Object> parameterMap) {
		Map<String, String> dateRange = (Map<String, String>) parameterMap.get(PARAM_DATE_RANGE);
    	Date startDate = ISO8601Utils.parse(dateRange.get("startDate"));
    	return ReportingDataUtil.getStartOfDay(startDate);
	}
	
	/**
	 * Counterpart for endDate, using ReportingDataUtil.getEndOfDay. Both helpers run several times
	 * per generate call (once per query and again for the histogram), and each call parses the
	 * string afresh.
	 */
	@SuppressWarnings("unchecked")
	protected Date getEndDate(Map<String, Object> parameterMap) {
		Map<String, String> dateRange = (Map<String, String>) parameterMap.get(PARAM_DATE_RANGE);
    	Date endDate = ISO8601Utils.parse(dateRange.get("endDate"));
    	return ReportingDataUtil.getEndOfDay(endDate);		
    }
}
