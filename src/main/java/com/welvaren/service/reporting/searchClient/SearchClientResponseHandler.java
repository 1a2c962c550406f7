/*
 * Receives the outcome of a document update: onSuccess when it completes, onFailure with its cause
 * otherwise.
 */
package com.welvaren.service.reporting.searchClient;

public interface SearchClientResponseHandler {
    void onSuccess();
    void onFailure(Throwable e);
}
