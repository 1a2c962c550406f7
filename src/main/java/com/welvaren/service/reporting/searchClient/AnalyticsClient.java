/*
 * Abstracts the search backend used by reporting: index and alias administration, searching and
 * single-document upserts. Administrative calls report their outcome as a boolean, search lets
 * IOException reach the caller, and the two update methods report completion through a
 * SearchClientResponseHandler instead of a return value.
 */
package com.welvaren.service.reporting.searchClient;

import com.welvaren.domain.runtime.ProcessableEvent;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.script.Script;

public interface AnalyticsClient {

    boolean createIndex(String index);

    boolean indexExist(String index);

    boolean createAlias(String index, String alias, Map<String, Object> queryParams);

    boolean aliasExists(String index, String... aliases);

    SearchResponse search(SearchRequest searchRequest) throws IOException;

    void updateDocument(String index, String indexType, String id, Map<String, Object> docSource, ProcessableEvent event, SearchClientResponseHandler handler);

    void updateDocumentWithScript(String index, String indexType, String id, Script script, Map<String, Object> newDocMap, ProcessableEvent event, SearchClientResponseHandler handler);

    boolean deleteIndex(String... index);
}
