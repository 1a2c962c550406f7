/*
 * Shared failure handling for Elasticsearch action listeners: a failure is logged at WARN between
 * banner lines with its stack trace and is not rethrown.
 */
package com.welvaren.service.reporting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchResponseListener {
  
  private static final Logger logger = LoggerFactory.getLogger(ElasticSearchResponseListener.class);

  public void handleFailure(Throwable t) {
		logger.warn("------------------------------------------");
		logger.warn("WARNING-WARNING-WARNING-WARNING");
		logger.warn("Could not execute Elastic Search operation", t);
		logger.warn("WARNING-WARNING-WARNING-WARNING");
		logger.warn("------------------------------------------");
	}
}
