/*
 * Builds a task service-level report from completed-task documents in a search index.
 * getParameters describes the four inputs (process definition, task, date range, duration) as
 * JSON, with the task choice tied to the chosen process definition. generate reads those inputs
 * and runs one aggregation-only search that splits matching tasks into an on-time bucket and a
 * late bucket by their duration. It turns the response into a pie chart of both bucket counts and
 * a table of late tasks per assignee. If the search fails, no elements are added and an empty
 * report is returned.
 */
package com.welvaren.service.reporting.generators;

import com.welvaren.domain.idm.User;
import com.welvaren.domain.reporting.Parameter;
import com.welvaren.domain.reporting.ParametersDefinition;
import com.welvaren.domain.reporting.PieChartDataRepresentation;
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

import org.activiti.engine.ProcessEngine;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.range.DateRangeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.range.Range;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean under ID, the same string getID returns, so the generator can be
 * looked up by it.
 */
@Component(TaskSlaReportGenerator.ID)
public class TaskSlaReportGenerator extends BaseReportGenerator {

  private static final Logger logger = LoggerFactory.getLogger(TaskSlaReportGenerator.class);

  public static final String ID = "report.generator.task.sla";

  /**
   * Keys of the report parameter map; getParameters also uses them as the parameter names it sends
   * out.
   */
  public static final String PARAM_PROCESSDEFINITION_ID = "processDefinitionId";
  public static final String PARAM_TASK = "taskName";
  public static final String PARAM_DATE_RANGE = "dateRange";
  public static final String PARAM_DURATION = "duration";

  /**
   * Names of the outer duration range aggregation and the per-bucket assignee terms aggregation;
   * the readers below look results up by these names, so they must match what executeQuery builds.
   */
  private static final String AGGREGATION_DURATION_RANGE = "durationRanges";
  private static final String AGGREGATION_ASSIGNEES = "assignees";

  @Override
  public String getID() {
    return TaskSlaReportGenerator.ID;
  }

  @Override
  public String getTitleKey() {
    return "REPORTING.DEFAULT-REPORTS.TASK-SLA.TITLE";
  }

  @Override
  public String getName() {
    return "Task service level agreement";
  }

  @Override
  public String getType() {
    return "report";
  }

  @Override
  public String getParameters(ObjectMapper objectMapper, Map<String, Object> currentParameters) {
    ParametersDefinition parameters = new ParametersDefinition();
    parameters.getParameters().add(createProcessDefinitionParameter(currentParameters.get(PARAM_PROCESSDEFINITION_ID)));
    parameters.getParameters().add(createTaskParameter(currentParameters.get(PARAM_TASK)));
    parameters.getParameters().add(createDateRangeParameter(currentParameters.get(PARAM_DATE_RANGE)));
    parameters.getParameters().add(createDurationParameter(currentParameters.get(PARAM_DURATION)));

    try {
      return objectMapper.writeValueAsString(parameters);
    } catch (JsonProcessingException e) {
      return null;
    }
  }

  protected Parameter createProcessDefinitionParameter(Object currentValue) {
    return new Parameter(PARAM_PROCESSDEFINITION_ID, null, "REPORTING.DEFAULT-REPORTS.TASK-SLA.PROCESS-DEFINITION", "processDefinition", currentValue);
  }

  protected Parameter createTaskParameter(Object currentValue) {
    Parameter parameter = new Parameter(PARAM_TASK, null, "REPORTING.DEFAULT-REPORTS.TASK-SLA.TASK", "task", currentValue);
    // Ties the task parameter to the chosen process definition, because the task name is only
    // matched together with a process definition id in createBaseQuery.
    parameter.setDependsOn(PARAM_PROCESSDEFINITION_ID);
    return parameter;
  }

  protected Parameter createDateRangeParameter(Object currentValue) {
    return new Parameter(PARAM_DATE_RANGE, null, "REPORTING.DEFAULT-REPORTS.TASK-SLA.DATE-RANGE", "dateRange", currentValue);
  }

  protected Parameter createDurationParameter(Object currentValue) {
    return new Parameter(PARAM_DURATION, null, "REPORTING.DEFAULT-REPORTS.TASK-SLA.SLA-DURATION", "duration", currentValue);
  }

  @Override
  public ReportDataRepresentation generate(ProcessEngine processEngine,
                                           AnalyticsClient analyticsClient,
                                           ReportingIndexManager indexManager,
                                           User user,
                                           UserCache userCache,
                                           ObjectMapper objectMapper,
                                           Map<String, Object> reportParameters) {
    // Both report elements are built from the same single response; when getExecutionQuery yields
    // null because the search failed, the report comes back with no elements.
    ReportDataRepresentation reportData = new ReportDataRepresentation();
    SearchResponse searchResponse = getExecutionQuery(analyticsClient, indexManager, user, reportParameters);
    if (searchResponse != null) {
      generatePieChart(reportData, searchResponse);
      generateAssigneeTable(reportData, searchResponse, userCache);
    }
    return reportData;
  }

  protected SearchResponse executeQuery(AnalyticsClient analyticsClient,
                                          ReportingIndexManager indexManager,
                                          User user,
                                          String processDefinitionId,
                                          String taskName,
                                          Date startDate,
                                          Date endDate,
                                          Number slaDuration,
                                          String status) {

    SearchResponse searchResponse = null;
    // SLA duration is given in seconds, the indexed duration is in milliseconds
    long duration = slaDuration.longValue() * 1000;
    DateRangeAggregationBuilder dateRangeAggr = new DateRangeAggregationBuilder(AGGREGATION_DURATION_RANGE);
    // Range buckets include their lower bound and exclude their upper one, hence the +1: with a
    // 60-second SLA, duration is 60000, so a task of exactly 60000 ms falls in ok [0, 60001) and
    // one of 60001 ms falls in not-ok.
    dateRangeAggr.addUnboundedFrom("not-ok", duration+1);
    dateRangeAggr.addRange("ok", 0, duration+1);
    dateRangeAggr.field("duration");

    // Inside each duration bucket, assignees are grouped by their exact keyword value and ordered
    // by descending document count.
    dateRangeAggr.subAggregation(
      new TermsAggregationBuilder(AGGREGATION_ASSIGNEES).
        field("assignee.keyword").
        order(BucketOrder.count(false)));

    // Any exception raised while building or running the search, including IOException from the
    // client, is logged and leaves searchResponse null.
    try {
      // size(0) asks for no hit documents, only the aggregations, since nothing else in the
      // response is read.
      SearchSourceBuilder queryBuilder = createBaseQuery(processDefinitionId, taskName, startDate, endDate)
        .aggregation(dateRangeAggr)
        .size(0);

      // The index is resolved per user from the completed-tasks name, so each search runs against
      // whatever index the index manager maps to that user.
      SearchRequest searchRequest = new SearchRequest(indexManager.getIndexForUser(user, "completed-tasks"));
      searchRequest.source(queryBuilder);
      searchResponse = analyticsClient.search(searchRequest);

    } catch (Exception e) {
      logger.warn("Could not execute task sla query", e);
    }

    return searchResponse;
  }

  protected SearchSourceBuilder createBaseQuery(String processDefinitionId, String taskName, Date startDate, Date endDate){
    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
    // Both terms must match exactly on the keyword sub-fields. The time stamp test sits in filter
    // context, so it narrows results without scoring. Its bounds are the start of startDate's day
    // and the end of endDate's day as epoch milliseconds, both inclusive.
    searchSourceBuilder.query(
      QueryBuilders.boolQuery().
        must(new TermQueryBuilder("processDefinitionId.keyword", processDefinitionId)).
        must(new TermQueryBuilder("name.keyword", taskName)).
          filter(new RangeQueryBuilder("timeStamp").
          gte(ReportingDataUtil.getStartOfDay(startDate).getTime()).
          lte(ReportingDataUtil.getEndOfDay(endDate).getTime())
        ));
    return searchSourceBuilder;
  }

  protected SearchResponse getExecutionQuery(AnalyticsClient analyticsClient,
                                               ReportingIndexManager indexManager,
                                               User user,
                                               Map<String, Object> reportParameters) {
    String status = (String) reportParameters.get("status");

    String processDefinitionId = (String) reportParameters.get(PARAM_PROCESSDEFINITION_ID);
    String taskName = (String) reportParameters.get(PARAM_TASK);
    // Start and end come from the startDate and endDate ISO 8601 strings inside the dateRange
    // parameter map, widened to whole days.
    Date startDate = getStartDate(reportParameters);
    Date endDate = getEndDate(reportParameters);
    // Duration is read as a number of seconds; executeQuery multiplies it by 1000 to match the
    // indexed milliseconds.
    Number duration = (Number)reportParameters.get(PARAM_DURATION);

    return executeQuery(analyticsClient, indexManager, user, processDefinitionId, taskName, startDate, endDate, duration, status);
  }

  protected void generatePieChart(ReportDataRepresentation reportData, SearchResponse searchResponse) {
    Map<String, Long> pieChartData = getPieChartData(searchResponse);
    PieChartDataRepresentation pieChart = createPieChart(pieChartData);
    reportData.addReportDataElement(pieChart);
  }

  protected PieChartDataRepresentation createPieChart(Map<String, Long> reportData) {
    PieChartDataRepresentation chart = new PieChartDataRepresentation();
    chart.setTitle("Service Level Agreement OK vs Not OK");
    chart.setTitleKey("REPORTING.DEFAULT-REPORTS.TASK-SLA.SLA-NOT-OK");
    // Two colors are supplied, a red and a green value. A bucket keyed not-ok is labeled Not OK,
    // and any other key, which the query only produces as ok, is labeled OK.
    chart.setCustomColors(Arrays.asList("#f60019", "#07991c"));

    for (String key : reportData.keySet()) {
      if (key.equals("not-ok"))
        chart.add("Not OK",  reportData.get(key));
      else
        chart.add("OK", reportData.get(key));
    }
    return chart;
  }

  /**
   * Collects each duration bucket's document count under its key, for example {ok=12, not-ok=3};
   * if the range aggregation is absent, the map is empty and the chart gets no slices.
   */
  protected Map<String, Long> getPieChartData(SearchResponse searchResponse) {
    Map<String, Long> reportData = new HashMap<>();
    Aggregations aggregations = searchResponse.getAggregations();
    Range range = aggregations.get(AGGREGATION_DURATION_RANGE);
    if (range != null) {
      for (Range.Bucket bucket: range.getBuckets())
        reportData.put(bucket.getKeyAsString(), bucket.getDocCount());
    }
    return reportData;
  }

  protected void generateAssigneeTable(ReportDataRepresentation reportData, SearchResponse searchResponse, UserCache userCache) {
    Map<String, Long> assigneeTableData = getAssigneeTableData(searchResponse);
    TableDataRepresentation assigneeTable = createAssigneeTable(assigneeTableData, userCache);
    reportData.addReportDataElement(assigneeTable);
  }

  protected TableDataRepresentation createAssigneeTable(Map<String, Long> reportData, UserCache userCache) {
    TableDataRepresentation tableData = new TableDataRepresentation();
    tableData.setTitle("Assignees that did not completed task within SLA boundaries");
    tableData.setTitleKey("REPORTING.DEFAULT-REPORTS.TASK-SLA.ASSIGNEE-TABLE");

    tableData.setColumnNames(Arrays.asList("Assignee", "Count"));
    tableData.setColumnNameKeys(Arrays.asList("REPORTING.DEFAULT-REPORTS.TASK-SLA.ASSIGNEE", "REPORTING.DEFAULT-REPORTS.TASK-SLA.COUNT"));
    tableData.setColumnsCentered(Arrays.asList(false, false));

    // Each assignee becomes one row. The user cache supplies a full name, and when the assignee is
    // not cached the raw assignee value is shown instead.
    for (String userName : reportData.keySet()) {
      List<TableDataRepresentation.TableDataEntry> row = new ArrayList<>(2);
      UserCache.CachedUser cachedUser = userCache.getUser(userName);
      row.add(new TableDataRepresentation.SimpleValueTableDataEntry((cachedUser != null ? cachedUser.getUser().getFullName() : userName)));
      row.add(new TableDataRepresentation.SimpleValueTableDataEntry(reportData.get(userName)));
      tableData.addRow(row);
    }
    return tableData;
  }

  /**
   * Reads only the not-ok bucket's assignee terms, giving late-task counts per assignee value; the
   * ok bucket is skipped, so on-time work never appears in the table.
   */
  protected Map<String, Long> getAssigneeTableData(SearchResponse searchResponse) {
    Map<String, Long> reportData = new HashMap<>();
    Aggregations aggregations = searchResponse.getAggregations();
    Range range = aggregations.get(AGGREGATION_DURATION_RANGE);
    if (range != null) {
      for (Range.Bucket bucket: range.getBuckets()) {
        if (bucket.getKey().equals("not-ok")) {
          Terms assignees = bucket.getAggregations().get(AGGREGATION_ASSIGNEES);
          if (assignees != null) {
            for (Terms.Bucket assigneeBucket : assignees.getBuckets())
              reportData.put(assigneeBucket.getKeyAsString(), assigneeBucket.getDocCount());
          }
        }
      }
    }
    return reportData;
  }

  protected Date getEndDate(Map<String, Object> reportParameters) {
    // Expects dateRange to be a map of strings holding an ISO 8601 endDate; the parsed date is
    // moved to the end of its day.
    Map<String, String> dateRange =  (Map<String, String>) reportParameters.get("dateRange");
    Date endDate = ISO8601Utils.parse(dateRange.get("endDate"));
    return ReportingDataUtil.getEndOfDay(endDate);
  }

  protected Date getStartDate(Map<String, Object> reportParameters) {
    // Reads the same dateRange map's startDate and moves it to the start of its day.
    Map<String, String> dateRange =  (Map<String, String>) reportParameters.get("dateRange");
    Date startDate = ISO8601Utils.parse(dateRange.get("startDate"));
    return ReportingDataUtil.getStartOfDay(startDate);
  }


}
