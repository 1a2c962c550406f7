/*
 * Turns a two-level aggregation into named series for a multi-series chart. Series are keyed by
 * the terms bucket key. Each point is a two-element list holding the histogram bucket's key and
 * the terms bucket's value, both produced by the caller's extractors. The constructor only stores
 * the response and the two aggregation names; all the work happens in setChartData.
 */
package com.welvaren.service.reporting.converter;

import com.welvaren.domain.reporting.MultiSeriesChartData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.histogram.ParsedDateHistogram;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assumes the search used a two level aggregation scheme where the top level aggregation
 * is a DateHistogram and the sub-aggregation is a series of buckets grouped by some field.
 */
public class AggsToMultiSeriesChartConverter {

    private static final Logger logger = LoggerFactory.getLogger(AggsToMultiSeriesChartConverter.class);

    protected SearchResponse searchResponse;
    protected String aggregationName;
    protected String subAggregationName;

    public AggsToMultiSeriesChartConverter(SearchResponse searchResponse, String aggregationName, String subAggregationName) {
        this.searchResponse = searchResponse;
        this.aggregationName = aggregationName;
        this.subAggregationName = subAggregationName;
    }

    public void setChartData(MultiSeriesChartData chart, BucketExtractors.BucketNameExtractor keyExtractor, BucketExtractors.BucketValueExtractor valueExtractor) {

        Aggregations aggregations = searchResponse.getAggregations();

        // The generic get casts to whatever type is assigned, so an aggregation of another type
        // under this name throws ClassCastException.
        ParsedDateHistogram dateHistogram = aggregations.get(aggregationName);

        if (dateHistogram != null) {
          // This map persists across all histogram buckets, so each series gathers one point per
          // histogram bucket in which its term appears.
          Map<String, List<List<Object>>> seriesData = new HashMap<>();

            for (Histogram.Bucket bucket : dateHistogram.getBuckets()) {
                Terms termsAggregation = bucket.getAggregations().get(subAggregationName);
                if (termsAggregation != null) {
                    for (Terms.Bucket subAggBucket : termsAggregation.getBuckets()) {
                        String seriesName = subAggBucket.getKeyAsString();
                        List<List<Object>> values;
                        values = seriesData.get(seriesName);
                        if (values == null) {
                            values = new ArrayList<List<Object>>();
                        }
                        // For example, if histogram buckets Jan and Feb both contain the term "a",
                        // series "a" becomes [[Jan, vJan]] after the first bucket and [[Jan,
                        // vJan], [Feb, vFeb]] after the second.
                        List<Object> pair = new ArrayList<>(2);
                        pair.add(keyExtractor.extractKey(bucket));
                        pair.add(valueExtractor.extractValue(subAggBucket));
                        values.add(pair);
                        seriesData.put(seriesName, values);
                    }

                    for (Map.Entry<String, List<List<Object>>> entry : seriesData.entrySet()) {
                        chart.addValue(entry.getKey(), entry.getValue());
                    }

                } else {
                    // A histogram bucket without the sub-aggregation is logged and skipped, and
                    // the remaining buckets are still processed.
                    logger.warn("Sub-aggregation " + subAggregationName + " could not be found in bucket " + bucket.getKey());
                }
            }
        } else {
            logger.warn("Aggregation " + aggregationName + " could not be found");
        }
    }
}
