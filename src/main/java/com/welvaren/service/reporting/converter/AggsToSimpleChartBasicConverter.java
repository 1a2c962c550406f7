/*
 * Reads one terms aggregation by name and adds one chart entry per bucket. The key comes from the
 * key extractor and the value from the value extractor, converted to a long.
 */
package com.welvaren.service.reporting.converter;

import com.welvaren.domain.reporting.SimpleChartData;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggsToSimpleChartBasicConverter {

  private static final Logger logger = LoggerFactory.getLogger(AggsToSimpleChartBasicConverter.class);

  protected SearchResponse searchResponse;
  protected String aggregationName;

  public AggsToSimpleChartBasicConverter(SearchResponse searchResponse, String aggregationName) {
    this.searchResponse = searchResponse;
    this.aggregationName = aggregationName;
  }

  public void setChartData(SimpleChartData chart, BucketExtractors.BucketNameExtractor keyExtractor, BucketExtractors.BucketValueExtractor valueExtractor) {

    Aggregations aggregations = searchResponse.getAggregations();
    Terms aggregation = aggregations.get(aggregationName);

    if (aggregation != null) {
      for (Terms.Bucket bucket : aggregation.getBuckets()) {
        // The value is parsed from its string form, so it must print as an integer. A doc count of
        // 42 gives "42" and then 42. A fractional metric such as 3.5 throws NumberFormatException,
        // and a null value throws NullPointerException.
        chart.add(keyExtractor.extractKey(bucket), Long.parseLong(valueExtractor.extractValue(bucket).toString()));
      }
    } else {
      logger.warn("Aggregation " + aggregationName + " could not be found");
    }
  }
}
