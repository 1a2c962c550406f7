/*
 * Updates one Elasticsearch document located by a search, asynchronously. The search listener
 * either sends a partial update with the field map or, when no document ID comes back, refreshes
 * the index and searches once more. Callers get no result or completion signal; failures are only
 * logged.
 */
package com.welvaren.service.reporting;

import java.util.Map;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsOperations {

	private static final Logger logger = LoggerFactory.getLogger(EsOperations.class);

	public static void updateDocumentFields(final Client client, final String index, final String type,
			final SearchRequestBuilder searchRequestBuilder, final Map<String, Object> updateMap) {
		updateDocumentFields(client, index, type, searchRequestBuilder, updateMap, true);
	}

	/**
	 * The flag limits the refresh-and-retry to one attempt: the retry passes false, so a second
	 * miss ends silently.
	 */
	private static void updateDocumentFields(final Client client, final String index, final String type,
			final SearchRequestBuilder searchRequestBuilder, final Map<String, Object> updateMap,
			final boolean isForceRefreshOnNotFound) {

		ListenableActionFuture<SearchResponse> searchFuture = searchRequestBuilder.execute();

		searchFuture.addListener(new ActionListener<SearchResponse>() {

			public void onResponse(SearchResponse response) {
				final String elasticSearchDocumentId = EsSearchHelper.getSingleDocumentIdFromResponse(response);
				if (elasticSearchDocumentId == null) {
					if (isForceRefreshOnNotFound) {
						// in case there's nothing found, our recently added
						// element is not yet indexed
						// force a refresh of the index and try again.
						client.admin().indices().refresh(new RefreshRequest(index)).actionGet();
						// The refresh completes synchronously inside the callback through
						// actionGet before the same search builder is executed again.
						updateDocumentFields(client, index, type, searchRequestBuilder, updateMap, false);
					}
				} else {
					// setDoc merges updateMap into the stored document rather than replacing it.
					client.prepareUpdate(index, type, elasticSearchDocumentId)
							.setDoc(updateMap).execute()
							.addListener(new ElasticSearchUpdateResponseListener());
				}
			}

			// Search failures are only logged; no update is attempted.
			public void onFailure(Throwable e) {
				logger.warn("Could not update document in Elastic Search", e);
			}
		});
	}

}
