/*
 * Base for report generators that fixes the report type, turns parameter definitions into JSON and
 * runs Elasticsearch searches for subclasses. generate passes its arguments, except the
 * ObjectMapper, to the abstract generateReportData, so subclasses supply the ID, name, title key
 * and data. Reports without parameters get an empty ParametersDefinition unless they override
 * getParameterDefinitions.
 */
package com.welvaren.service.reporting;

import com.welvaren.domain.reporting.ParametersDefinition;
import com.welvaren.domain.reporting.ReportDataRepresentation;
import com.welvaren.service.api.UserCache;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractReportGenerator implements ReportGenerator {

  public static final String TYPE_REPORT = "report";

	private static final Logger logger = LoggerFactory.getLogger(AbstractReportGenerator.class);

  public abstract String getID();

  public abstract String getName();

  public abstract String getTitleKey();

  public String getType() {
    return TYPE_REPORT;
  }

  /**
   * Serialises the definitions built for the given values; a serialisation error is logged and the
   * method returns null instead of throwing.
   */
  public String getParameters(ObjectMapper objectMapper, Map<String, Object> parameterValues) {
  	
  	ParametersDefinition parameters = getParameterDefinitions(parameterValues);
  	try {
			return objectMapper.writeValueAsString(parameters);
		} catch (JsonProcessingException e) {
			logger.error("Could not serialise parameters data to JSON " + parameters, e);
		}
  	return null;
  	
  }
  
  public ParametersDefinition getParameterDefinitions(Map<String, Object> parameterValues) {
  	// non-parametrized reports don't need to override this method
  	return new ParametersDefinition();
  }

  /**
   * The ObjectMapper is accepted here but not passed on to generateReportData.
   */
  public ReportDataRepresentation generate(ProcessEngine processEngine, Client elasticSearchClient, String esIndex,
      UserCache userCache, ObjectMapper objectMapper, Map<String, Object> parameterMap) {
    return generateReportData(processEngine, elasticSearchClient, esIndex, userCache, parameterMap);
  }

  public abstract ReportDataRepresentation generateReportData(ProcessEngine processEngine, Client elasticSearchClient,
      String esIndex, UserCache userCache, Map<String, Object> parameterMap);

  /**
   * Runs a blocking search on one index and type; any exception, including one from
   * execute().get(), is logged as a warning and null is returned, so callers must check for null.
   */
  protected SearchResponse executeSearch(Client elasticSearchClient, String es_index, String es_type,
      QueryBuilder query, AggregationBuilder aggregation) {
    SearchResponse response = null;
    try {
      SearchRequestBuilder requestBuilder = elasticSearchClient.prepareSearch(es_index).setTypes(es_type)
          .setQuery(query);
      // With an aggregation, size 0 asks for no hits, so only the aggregation results come back.
      if (aggregation != null) {
        requestBuilder = requestBuilder.setSize(0).addAggregation(aggregation);
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Executing query " + requestBuilder);
      }
      response = requestBuilder.execute().get();

    } catch (Exception e) {
      logger.warn("Could not execute Elastic query", e);
    }
    return response;
  }

}
