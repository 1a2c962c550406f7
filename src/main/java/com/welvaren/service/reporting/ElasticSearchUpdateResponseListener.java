/*
 * Listener for asynchronous update requests: successes are ignored and failures are logged through
 * the inherited handleFailure.
 */
package com.welvaren.service.reporting;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.update.UpdateResponse;

public class ElasticSearchUpdateResponseListener extends ElasticSearchResponseListener implements ActionListener<UpdateResponse> {

  public void onResponse(UpdateResponse response) {
    // NO-OP
  }

  public void onFailure(Throwable t) {
  	handleFailure(t);
  }

  
}
