/*
 * Range aggregation builder that takes long bounds and writes its own format field into the
 * request JSON.
 */
package com.welvaren.service.reporting;

import java.io.IOException;

import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.search.aggregations.bucket.range.AbstractRangeBuilder;
import org.elasticsearch.search.aggregations.bucket.range.RangeBuilder;

public class LongRangeBuilder extends RangeBuilder {

	  private String format;

	  public LongRangeBuilder(String name) {
	    super(name);
	  }

	  /**
	   * Appends to the inherited ranges list in call order; bounds are boxed to Long.
	   */
	  public LongRangeBuilder addLongRange(String key, long from, long to) {
	    ranges.add(new AbstractRangeBuilder.Range(key, from, to));
	    return this;
	  }

	  public LongRangeBuilder addLongRange(long from, long to) {
	    return addLongRange(null, from, to);
	  }

	  /**
	   * A null lower bound leaves the range open below, e.g. addUnboundedLongTo(100) covers values
	   * under 100.
	   */
	  public LongRangeBuilder addUnboundedLongTo(String key, long to) {
	    ranges.add(new AbstractRangeBuilder.Range(key, null, to));
	    return this;
	  }
	  public LongRangeBuilder addUnboundedLongTo(long to) {
	    return addUnboundedLongTo(null, to);
	  }

	  /**
	   * A null upper bound leaves the range open above.
	   */
	  public LongRangeBuilder addUnboundedLongFrom(String key, long from) {
	    ranges.add(new AbstractRangeBuilder.Range(key, from, null));
	    return this;
	  }
	  public LongRangeBuilder addUnboundedLongFrom(long from) {
	    return addUnboundedLongFrom(null, from);
	  }
	  
	  /**
	   * Does not call super, so the value is kept only in this class's field.
	   */
	  @Override
	  public LongRangeBuilder format(String format) {
	    this.format = format;
	    return this;
	  }

	  /**
	   * Writes the parent's content first, then adds format only when one was set.
	   */
	  @Override
	  protected XContentBuilder doInternalXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
	    super.doInternalXContent(builder, params);
	    if (format != null) {
	      builder.field("format", format);
	    }
	    return builder;
	  }
	}
