/*
 * Listener for asynchronous index requests: successes are ignored and failures go to the shared
 * warning log in handleFailure.
 */
package com.welvaren.service.reporting;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.index.IndexResponse;

public class ElasticSearchIndexResponseListener extends ElasticSearchResponseListener implements ActionListener<IndexResponse> {

  public void onResponse(IndexResponse response) {
    // NO-OP
  }

  public void onFailure(Throwable t) {
  	handleFailure(t);
  }

  
}
