/*
 * Does the same per-bucket chart filling as its parent, but reads the named aggregation as a date
 * histogram instead of a terms aggregation.
 */
package com.welvaren.service.reporting.converter;

import com.welvaren.domain.reporting.SimpleChartData;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.histogram.ParsedDateHistogram;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For date type aggregations
 */
public class AggsToSimpleDateBasedChartBasicConverter extends AggsToSimpleChartBasicConverter {

  /**
   * Uses its own logger so that warnings are attributed to this subclass rather than the parent.
   */
  private static final Logger logger = LoggerFactory.getLogger(AggsToSimpleDateBasedChartBasicConverter.class);

  public AggsToSimpleDateBasedChartBasicConverter(SearchResponse searchResponse, String aggregationName) {
    super(searchResponse, aggregationName);
  }

  @Override
  public void setChartData(SimpleChartData chart, BucketExtractors.BucketNameExtractor keyExtractor, BucketExtractors.BucketValueExtractor valueExtractor) {

    Aggregations aggregations = searchResponse.getAggregations();
    ParsedDateHistogram dateHistogram = aggregations.get(aggregationName);

    if (dateHistogram != null) {
      for (Histogram.Bucket bucket : dateHistogram.getBuckets()) {
        // The value is cast to Number rather than parsed, so fractional metric values pass through
        // unchanged. A value extractor that returns a Date, such as DateHistogramBucketExtractor,
        // would throw ClassCastException here.
        chart.add(keyExtractor.extractKey(bucket), (Number) valueExtractor.extractValue(bucket));
      }
    } else {
      logger.warn("Aggregation " + aggregationName + " could not be found");
    }
  }
}
