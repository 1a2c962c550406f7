/*
 * Declares what the reporting code asks of a search cluster. There are three asynchronous document
 * writes that answer through a SearchClientResponseHandler, blocking index, type, mapping and
 * alias requests that return a boolean or a version string, and close().
 */
package com.welvaren.service.reporting.searchClient;

import com.welvaren.domain.runtime.ProcessableEvent;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.common.xcontent.XContentBuilder;

public interface SearchClient {

     void performRequest(String index, String type,  String id, Map<String, Object> eventData, ProcessableEvent event, SearchClientResponseHandler handler);
     void performUpdateRequest(String index, String type,  String id, ElasticSearchScript script,Map<String,Object> eventData, ProcessableEvent event, SearchClientResponseHandler handler);
     void performUpdateRequest(String index, String type,  String id, Map<String, Object> eventData, ProcessableEvent event, SearchClientResponseHandler handler);
     boolean performRequest(String index, String type, SearchRequestOperations searchRequestOperations, String source, XContentBuilder xcontent);
     String performRequest(String index, String type);
     /**
      * The implementation shown treats this argument as an alias name and checks it with HEAD
      * /_alias/.
      */
     boolean performRequest(String index);
     Boolean performRequest(String index, String alias, Map<String, Object> params, SearchRequestOperations operation);
     void close() throws IOException;

}
