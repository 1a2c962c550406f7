/*
 * Writes event documents to an Elasticsearch cluster and runs index, type, mapping and alias
 * administration, all through the one low-level RestClient passed to the constructor. The three
 * document writes are asynchronous. Each builds a JSON body with Jackson and sends it with a
 * ResponseHandler that passes the outcome on to the caller's SearchClientResponseHandler. If
 * building the body fails, the same handler hears about it at once. The administrative calls
 * block, turn the HTTP status into a boolean, and log any exception they catch. The
 * mapping-version lookup falls back to a base version string. close() shuts the shared client
 * down.
 */
package com.welvaren.service.reporting.searchClient;

import com.welvaren.domain.runtime.ProcessableEvent;
import com.welvaren.service.reporting.upgrade.TypeMappingUpgradeUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseListener;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LowLevelElasticSearchRestClient implements SearchClient {

    private static final Logger logger = LoggerFactory.getLogger(LowLevelElasticSearchRestClient.class);

    /**
     * Shared by every request made here; close() closes it, and getRestClient() hands the same
     * instance out.
     */
    private RestClient restClient;

    public LowLevelElasticSearchRestClient(RestClient restClient) {
        this.restClient = restClient;
    }

    /**
     * Serializes eventData as the whole document and PUTs it to /index/type/id, so an existing
     * document with that id is replaced rather than merged. The method returns before the server
     * answers; the handler is called later from the client's callback.
     */
    @Override
    public void performRequest(String index, String type,  String id, Map<String, Object> eventData, ProcessableEvent event, SearchClientResponseHandler handler) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            HttpEntity payload = new NStringEntity(mapper.writeValueAsString(eventData), ContentType.APPLICATION_JSON);
            // For index "reports", type "event" and id "42" the path is "/reports/event/42"; the
            // parts are joined as given.
            restClient.performRequestAsync("PUT", "/"+index+"/"+type+"/"+id, Collections.<String, String>emptyMap(), payload, new ResponseHandler(handler), new Header[0]);
        } catch (Exception e) {
            // Only failures raised before the request is dispatched land here, such as a
            // serialization error, and they reach the handler on the calling thread. Failures
            // after dispatch arrive through ResponseHandler.onFailure instead.
            handler.onFailure(e);
        }
    }

    /**
     * Sends a scripted update whose body is {"upsert": eventData, "script": {"source", "lang",
     * "params"}} to /index/type/id/_update. Unlike the doc-merge overload, it adds no
     * retry_on_conflict parameter.
     */
    @Override
    public void performUpdateRequest(String index, String type,  String id, ElasticSearchScript script, Map<String, Object> eventData, ProcessableEvent event, SearchClientResponseHandler handler) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNodeFactory factory = new JsonNodeFactory(false);
            ObjectNode requestPayload = factory.objectNode();
            // A missing document is created from eventData as it is; the script runs only on an
            // existing one.
            requestPayload.set("upsert", mapper.convertValue(eventData, ObjectNode.class));
            ObjectNode scriptNode = factory.objectNode();
            scriptNode.put("source",script.getScript());
            scriptNode.put("lang",script.getStringLang());
            // The script parameters must convert to a JSON object, for example a Map; a value that
            // cannot convert throws IllegalArgumentException, which the catch below passes to the
            // handler.
            scriptNode.put("params", mapper.convertValue(script.getScriptParams(), ObjectNode.class));
            requestPayload.set("script",scriptNode);
            HttpEntity payload = new NStringEntity(mapper.writeValueAsString(requestPayload), ContentType.APPLICATION_JSON);
            ResponseHandler responseHandler = new ResponseHandler(handler);
            restClient.performRequestAsync("POST", "/"+index+"/"+type+"/"+id+"/_update", Collections.<String, String>emptyMap(), payload, responseHandler, new Header[0]);
        } catch (Exception e) {
            handler.onFailure(e);

        }
    }

    /**
     * Merges the fields of eventData into the stored document. Because doc_as_upsert is true,
     * eventData itself becomes the document when none exists with that id.
     */
    @Override
    public void performUpdateRequest(String index, String type,  String id, Map<String, Object> eventData,ProcessableEvent event,  SearchClientResponseHandler handler) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNodeFactory factory = new JsonNodeFactory(false);
            ObjectNode requestPayload = factory.objectNode();
            requestPayload.set("doc",mapper.convertValue(eventData, ObjectNode.class));
            requestPayload.put("doc_as_upsert",true);
            HttpEntity payload = new NStringEntity(mapper.writeValueAsString(requestPayload), ContentType.APPLICATION_JSON);
            Map<String,String> params = new HashMap<>();
            // Asks the server to redo the read-merge-write up to 10 times when another write
            // changes the document between its read and its write.
            params.put("retry_on_conflict",String.valueOf(10));
            ResponseHandler responseHandler = new ResponseHandler(handler);
            restClient.performRequestAsync("POST", "/"+index+"/"+type+"/"+id+"/_update", params, payload,
                    responseHandler, new Header[0]);
        } catch (Exception e) {
            handler.onFailure(e);

        }
    }


    /**
     * Dispatches an administrative operation to a blocking helper. source and xcontent are read
     * only for UPSERT_MAPPING, and type only for the mapping and type checks. GET_MAPPING,
     * HEAD_MAPPING and CREATE_INDEX_ALIASES reach the default branch and return false without
     * sending anything.
     */
    public boolean performRequest(String index, String type, SearchRequestOperations searchRequestOperations, String source, XContentBuilder xcontent) {
        switch (searchRequestOperations) {
            case UPSERT_MAPPING:
                return putMapping(index, type, source, xcontent);
            case CHECK_MAPPING:
                return checkMapping(index, type);
            case CHECK_INDEX:
                return indexExists(index);
            case CREATE_INDEX:
                return createIndex(index);
            case TYPE_EXISTS:
                return typeExists(index, type);
            case DELETE_INDEX:
                return deleteIndex(index);
            default:
                return false;
        }
    }

    /**
     * Reads the mapping version stored in the type's _meta block. For a response of
     * {"reports":{"mappings":{"event":{"_meta":{"_version":"2"}}}}}, index "reports" and type
     * "event" give "2". path() yields a missing node rather than null at any absent level, so a
     * mapping without _meta gets the base version.
     */
    public String performRequest(String index, String type) {
        try {
            Response response = restClient.performRequest("GET", String.format("/%s/_mapping/", index), new Header[0]);
            byte[] responseBytes = IOUtils.toByteArray(response.getEntity().getContent());
            String jsonString = new String(responseBytes ,"UTF-8");
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonObject = objectMapper.readTree(jsonString);
            JsonNode version = jsonObject.path(index).path("mappings").path(type).path("_meta").path("_version");
            // asText() also turns a numeric _version into its string form.
            return version.isMissingNode() ? TypeMappingUpgradeUtil.BASE_TYPE_MAPPING_VERSION.getVersionString() : version.asText();
        } catch (IOException e) {
            logger.warn("Exception while validating type mapping. This could leave the index in an unknown state",e);
            // An I/O failure also returns the base version, so the caller cannot tell it apart
            // from a mapping that has no version.
            return TypeMappingUpgradeUtil.BASE_TYPE_MAPPING_VERSION.getVersionString();
        }
    }

    /**
     * Checks an alias with HEAD /_alias/name. Only status 200 gives true; a missing response or
     * status line, or an IOException, gives false.
     */
    public boolean performRequest(String alias){
        try {
            Response response = restClient.performRequest("HEAD", String.format("/_alias/%s", alias),new Header[0]);
            if (response != null && response.getStatusLine() != null)
            {
                int statusCode = response.getStatusLine().getStatusCode();
                return statusCode == 200;
            }
        } catch (IOException e) {
            logger.warn("isIndexAliasExists(): Exception raised : {}",e.getClass());
            if(logger.isDebugEnabled()){
                logger.debug("- Exception stacktrace :",e);
            }

        }
        return false;
    }

    /**
     * For UPSERT_MAPPING the alias argument is used as the type name of the mapping. Any operation
     * other than the two handled here returns false without a request.
     */
    public Boolean performRequest(String index, String alias, Map<String, Object> params, SearchRequestOperations operation) {
        Boolean statusCode = false;
        if (operation.equals(SearchRequestOperations.CREATE_INDEX_ALIASES)) {
            statusCode = createIndexAliases(index, alias, params);
        } else if (operation.equals(SearchRequestOperations.UPSERT_MAPPING)) {
            statusCode = updateMapping(index, alias, params);
        }

        if (statusCode != null) {
            return statusCode;
        }

        return Boolean.FALSE;
    }


    public void close() throws IOException {
        restClient.close();
    }

    /**
     * Pretty-prints params as the mapping body and PUTs it through putMapping with no
     * XContentBuilder. A serialization failure is logged and gives false.
     */
    private Boolean updateMapping(String index, String alias, Map<String, Object> params) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return putMapping(index, alias, objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(params), null);
        } catch (JsonProcessingException e) {
            logger.warn("performUpgrade() -> updateMapping(): Exception raised : {}", e.getClass());
            if (logger.isDebugEnabled()) {
                logger.debug("- Exception stacktrace :", e);
            }
        }
        return Boolean.FALSE;

    }


    public RestClient getRestClient() {
        return restClient;
    }

    /**
     * Builds {"actions":[{"add":{"index":index,"alias":alias,"filter":{"term":params}}}]}. With
     * params {"tenantId":"t1"}, searches through the alias see only documents whose tenantId term
     * is t1. Status 200 or 201 gives true; anything else, or any exception, gives false.
     */
    private Boolean createIndexAliases(String index, String alias, Map<String, Object> params) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNodeFactory factory = new JsonNodeFactory(false);

            ObjectNode  term = mapper.convertValue(params, ObjectNode.class);
            ObjectNode filter = factory.objectNode();
            filter.set("term",term);
            ObjectNode actionAdd = factory.objectNode();
            actionAdd.put("index", index);
            actionAdd.put("alias", alias);
            actionAdd.set("filter",filter);
            ObjectNode add = factory.objectNode();
            add.set("add",actionAdd);
            ArrayNode actions = factory.arrayNode();
            actions.add(add);
            ObjectNode requestPayload = factory.objectNode();
            requestPayload.set("actions",actions);
            HttpEntity payload = new NStringEntity(mapper.writeValueAsString(requestPayload), ContentType.APPLICATION_JSON);
            Response response = restClient.performRequest("POST", "/_aliases", Collections.<String, String>emptyMap(), payload ,new Header[0]);
            if (response != null && response.getStatusLine() != null) {
                int statusCode = response.getStatusLine().getStatusCode();
                return (statusCode == 200 || statusCode == 201);
            }
        } catch (Exception e) {
            logger.warn("createActivitiIndexAliasForUserWithoutTenantIfNeeded(): Exception raised : {}", e.getClass());
            if (logger.isDebugEnabled()) {
                logger.debug("- Exception stacktrace :", e);
            }
        }
        return Boolean.FALSE;
    }

    /**
     * DELETE /index; only status 200 counts as success. Every exception is caught, including
     * runtime ones, and gives false.
     */
    private boolean deleteIndex(String index) {
        try {
            Response response = restClient.performRequest("DELETE", String.format("/%s", index), new Header[0]);
            int statusCode = response.getStatusLine().getStatusCode();
            return statusCode == 200;
        } catch (Exception e) {
            logger.warn("deleteIndex(): Exception raised : {}", e.getClass());
            if (logger.isDebugEnabled()) {
                logger.debug("- Exception stacktrace :", e);
            }
        }
        return false;
    }

    /**
     * Sends the same HEAD request as checkMapping, but catches every exception rather than only
     * IOException, and reads the status without first checking for a null response.
     */
    private boolean typeExists(String index, String type) {
        try {
            Response response = restClient.performRequest("HEAD", String.format("/%s/_mapping/%s",index,type),new Header[0]);
            int statusCode = response.getStatusLine().getStatusCode();
            return statusCode == 200;
        } catch (Exception e) {
            logger.warn("isTypeExist(): Exception raised : {}", e.getClass());
            if (logger.isDebugEnabled()) {
                logger.debug("- Exception stacktrace :", e);
            }
        }
        return false;
    }

    /**
     * PUT /index with no body creates the index with the server's default settings and no mapping.
     * Status 200 or 201 gives true.
     */
    private boolean createIndex(String indexName) {
        try {
            Response response = restClient.performRequest("PUT", "/"+indexName, new Header[0]);

            int statusCode = response.getStatusLine().getStatusCode();
            return statusCode == 200 || statusCode == 201;

        } catch (Exception e) {
            logger.warn("createIndexIfNeededNoMapping(): Exception raised : {}", e.getClass());
            if (logger.isDebugEnabled()) {
                logger.debug("- Exception stacktrace :", e);
            }
        }
        return false;
    }

    /**
     * HEAD /index; true only for status 200. Only IOException is caught here, so a runtime
     * exception from the client reaches the caller.
     */
    private boolean indexExists(String index) {
        try {
            Response response = restClient.performRequest("HEAD", "/" + index, new Header[0]);
            if (response != null && response.getStatusLine() != null)
            {
                int statusCode =  response.getStatusLine().getStatusCode();
                return statusCode == 200;
            }
        } catch (IOException e) {
            logger.warn("isIndexExist(): Exception raised : {}",e.getClass());
            if(logger.isDebugEnabled()){
                logger.debug("- Exception stacktrace :",e);
            }

        }
        return false;
    }

    /**
     * HEAD /index/_mapping/type; true only for status 200. A null response or status line, or an
     * IOException, gives false.
     */
    private boolean checkMapping(String index, String type) {
        try {
            Response response = restClient.performRequest("HEAD", String.format("/%s/_mapping/%s",index,type),new Header[0]);
            if (response != null && response.getStatusLine() != null)
            {
                int statusCode = response.getStatusLine().getStatusCode();
                return statusCode == 200;
            }
        } catch (IOException e) {
            logger.warn("isMappingExist(): Exception raised : {}",e.getClass());
            if(logger.isDebugEnabled()){
                logger.debug("- Exception stacktrace :",e);
            }

        }
        return Boolean.FALSE;
    }

    /**
     * Chooses the request body before sending it. xcontent is assigned after source, so it wins
     * when both are given. If xcontent.string() throws, the source body, or null, is kept. With
     * neither given, the PUT goes out with no body.
     */
    private boolean putMapping(String index, String type, String source, XContentBuilder xcontent) {
        HttpEntity payload = null;
        if (source != null){
            if (logger.isTraceEnabled()) {
                logger.trace("Mapping for [" + index + "]/[" + type + "]=" + source);
            }
            payload = new  NStringEntity(source, ContentType.APPLICATION_JSON);
        }

        if (xcontent != null) {
            try {
                if (logger.isTraceEnabled()) {
                    logger.trace("Mapping for [" + index + "]/[" + type + "]=" + xcontent.string());
                }
                payload = new  NStringEntity(xcontent.string(), ContentType.APPLICATION_JSON);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }

        try {
            // Sends the body to /index/_mapping/type and blocks for the answer. Status 200 or 201
            // returns true; response headers are logged only when info logging is on.
            Response response = restClient.performRequest("PUT", String.format("/%s/_mapping/%s",index,type), Collections.<String, String>emptyMap(), payload,
                    new Header[0]);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200 || statusCode == 201) {
                if (logger.isInfoEnabled()) {
                    logger.info("Mapping definition for [" + index + "]/[" + type + "] successfully created/updated.");
                    Header[] headers = response.getHeaders();
                    if (headers != null && headers.length > 0) {
                        for (Header header : headers) {
                            logger.info(header.getValue());
                        }
                    }
                }
                return Boolean.TRUE;
            }
        } catch (IOException e) {
            logger.warn("pushMappingIfNeeded(): Exception raised : {}", e.getClass());
            if (logger.isErrorEnabled()) {
                logger.error("Error occurred while trying to define mapping for type [" + index + "]/[" + type + "].");
            }
            return Boolean.FALSE;
        }
        return Boolean.FALSE;
    }


    /**
     * Adapts the RestClient callback to the caller's handler. The Response is dropped on success,
     * so callers learn only whether the write succeeded.
     */
    class ResponseHandler implements ResponseListener {

        SearchClientResponseHandler handler;

        public ResponseHandler(SearchClientResponseHandler handler) {
            this.handler = handler;
        }

        public void onFailure(Exception exception) {
            handler.onFailure(exception);
        }

        public void onSuccess(Response response) {
            handler.onSuccess();
        }

    }

}
