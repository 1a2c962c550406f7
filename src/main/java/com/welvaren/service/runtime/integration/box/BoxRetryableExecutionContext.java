/*
 * Runs a callback repeatedly until it succeeds, retrying only on 400 or 401 Box responses with a
 * fixed wait between attempts, and rethrowing any other error or the last failure.
 */
package com.welvaren.service.runtime.integration.box;

import com.welvaren.service.runtime.integration.box.request.RequestRepresentation;
import com.welvaren.util.GenericCallback;
import com.box.sdk.BoxAPIException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class BoxRetryableExecutionContext {
  private final Logger logger = LoggerFactory.getLogger(BoxService.class);
  
  @Value("${box.upload.retry.maxAttempts:4}")
  protected int maxAttempts;
  
  @Value("${box.upload.retry.delay:1000}")
  protected long delay;
  
  /**
   * Uses the configured limits, by default 4 attempts and a 1000 ms delay.
   */
  public <T> T executeWithRetry(GenericCallback<T, RequestRepresentation> callback, RequestRepresentation methodParams) {
    return executeWithRetry(callback, methodParams, maxAttempts, delay);
  }
  
  public <T> T executeWithRetry(GenericCallback<T, RequestRepresentation> callback, RequestRepresentation methodParams, int maxAttempts, long delay) {
    T value = null;
    
    boolean executionSuccessful = false;
    int executionCount = 0;
    // With maxAttempts 4, failures on attempts one to three wait and retry, and a failure on the
    // fourth is rethrown; maxAttempts of zero or less never calls the callback and returns null.
    while (!executionSuccessful && executionCount < maxAttempts) {
      try {
        executionCount++;
        value = callback.call(methodParams);
        executionSuccessful = true;
      }catch(BoxAPIException e) {
        if (executionCount < maxAttempts) {
          // Only 400 and 401 responses are retried; anything else is rethrown.
          if (e.getResponseCode() == 400 || e.getResponseCode() == 401){
            // A delay of zero or less retries at once without sleeping.
            if (delay > 0) {
              try {
                Thread.sleep(delay);
              } catch (InterruptedException sleepException) {
                logger.error("Error sleeping for refresh BOX token", sleepException);
                Thread.currentThread().interrupt();
                throw e;
              }
            }
          }else {
            throw e;
          }
        }else{
          throw e;
        }
      }
    }
    return value;
  }
}
