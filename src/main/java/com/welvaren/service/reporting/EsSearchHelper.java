/*
 * Returns the id of the first hit in an Elasticsearch search response, or null when the response
 * has no hits object or reports a total of zero.
 */
package com.welvaren.service.reporting;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;

public class EsSearchHelper {

    public static String getSingleDocumentIdFromResponse(SearchResponse searchResponse) {
        SearchHits searchHits = searchResponse.getHits();
        if (searchHits != null && searchHits.getTotalHits().value > 0) {
            SearchHit[] docs = searchHits.getHits();
            SearchHit doc = docs[0];
            return doc.getId();
        }
        return null;
    }
}
