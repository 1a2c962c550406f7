/*
 * Provides pluggable strategies that the converters call for each bucket, one to produce its key
 * and one to produce its value. Keys can be taken as the raw bucket key or converted to a Date.
 * Values can be the document count, the single metric of a named sub-aggregation, or the bucket's
 * date.
 */
package com.welvaren.service.reporting.converter;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Date;

import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;
import org.elasticsearch.search.aggregations.metrics.NumericMetricsAggregation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface BucketExtractors {
    public interface BucketNameExtractor {
        Object extractKey(MultiBucketsAggregation.Bucket bucket);
    }

    public interface BucketValueExtractor {
        Object extractValue(MultiBucketsAggregation.Bucket bucket);
    }

    class BucketKeyExtractor implements BucketNameExtractor {
        public Object extractKey(MultiBucketsAggregation.Bucket bucket) {
            return bucket.getKey();
        }
    }

    class BucketDocCountExtractor implements BucketValueExtractor {
        public Number extractLongValue(MultiBucketsAggregation.Bucket bucket) {
            // The long doc count is boxed to a Long.
            return bucket.getDocCount();
        }

        @Override
        public Object extractValue(MultiBucketsAggregation.Bucket bucket) {
            return extractLongValue(bucket);
        }
    }

    class BucketAggValueExtractor implements BucketValueExtractor {
        private static final Logger logger = LoggerFactory.getLogger(BucketAggValueExtractor.class);

        private String subAggregationName = null;

        public BucketAggValueExtractor(String subAggregationName) {
            this.subAggregationName = subAggregationName;
        }

        /**
         * The sub-aggregation must be a single-value numeric metric, otherwise the cast throws
         * ClassCastException. value() yields a double, so the Number returned is a Double. If the
         * sub-aggregation is absent, the method logs an error and returns null.
         */
        public Number extractLongValue(MultiBucketsAggregation.Bucket bucket) {
            Aggregation subAggregation = bucket.getAggregations().get(subAggregationName);
            if (subAggregation != null) {
                return ((NumericMetricsAggregation.SingleValue)subAggregation).value();
            } else {
                logger.error("Sub-aggregation " + subAggregationName + " could not be found!");
            }
            return null;
        }

        @Override
        public Object extractValue(MultiBucketsAggregation.Bucket bucket) {
            return extractLongValue(bucket);
        }
    }

    /**
     * Assumes the bucket key is a ZonedDateTime, as date histogram buckets provide; any other key
     * type throws ClassCastException. Converting through Instant keeps the moment in time but
     * drops the zone. It serves as both key and value extractor, with both returning the same
     * Date.
     */
    class DateHistogramBucketExtractor implements BucketNameExtractor, BucketValueExtractor {
        public Object extractKey(MultiBucketsAggregation.Bucket bucket) {
            return Date.from(Instant.from((ZonedDateTime)bucket.getKey()));
        }

        protected Date extractDateValue(MultiBucketsAggregation.Bucket bucket) {
            return Date.from(Instant.from((ZonedDateTime)bucket.getKey()));
        }

        @Override
        public Object extractValue(MultiBucketsAggregation.Bucket bucket) {
            return extractDateValue(bucket);
        }
    }

}
