/*
 * Implements SearchClient on top of an Elasticsearch transport Client. Document writes are upserts
 * sent asynchronously, with success or failure passed to a SearchClientResponseHandler. Index,
 * mapping, alias and type operations block on actionGet and return the acknowledged or exists
 * flag. The overloaded performRequest methods choose the action by their argument list, and some
 * also by a SearchRequestOperations value. Every operation goes through the wrapped client, so it
 * must be supplied before any call, and close shuts that client down.
 */
package com.welvaren.service.reporting.searchClient;

import com.welvaren.domain.runtime.ProcessableEvent;
import com.welvaren.service.reporting.upgrade.TypeMappingUpgradeUtil;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesResponse;
import org.elasticsearch.action.admin.indices.alias.exists.AliasesExistResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.exists.types.TypesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.types.TypesExistsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequestBuilder;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingResponse;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.Requests;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class LegacyElasticSearchClientImpl implements SearchClient{

    private static final Logger logger = LoggerFactory.getLogger(LegacyElasticSearchClientImpl.class);
    /**
     * The no-argument constructor leaves this null, and every operation dereferences it.
     */
    private Client client;

    public LegacyElasticSearchClientImpl(){}

    public LegacyElasticSearchClientImpl(Client client){
        this.client = client;
    }

    @Override
    public void performRequest(String index, String type, String id, Map<String, Object> eventData, ProcessableEvent event, final SearchClientResponseHandler handler) {
        // The same map serves as the partial document and as the upsert body. An existing document
        // has these fields merged in, and a missing one is created from the map.
        ActionRequestBuilder request = client.prepareUpdate(index, type, id).setDoc(eventData).setUpsert(eventData);
        executeRequest(request, type, event.getLogNr(), handler);
    }

    @Override
    public void performUpdateRequest(String index, String type, String id, ElasticSearchScript script, Map<String, Object> eventData, ProcessableEvent event, final SearchClientResponseHandler handler) {
        // When the document exists, the script runs with its parameters. When it does not,
        // eventData is inserted as is and the script is not applied.
        UpdateRequestBuilder updateRequestBuilder = client.prepareUpdate(index, type, id)
                .setScript(script.getScript(), script.getScriptType()).setScriptLang(script.stringLang)
                .setScriptParams(script.getScriptParams())
                .setUpsert(eventData);
        executeRequest(updateRequestBuilder, type, event.getLogNr(), handler);
    }

    @Override
    public void performUpdateRequest(String index, String type, String id, Map<String, Object> eventData, ProcessableEvent event, final SearchClientResponseHandler handler) {
        UpdateRequestBuilder updateRequestBuilder = client.prepareUpdate(index, type, id)
                .setDoc(eventData)
                .setUpsert(eventData);
        executeRequest(updateRequestBuilder, type, event.getLogNr(), handler);
    }

    /**
     * Dispatches the admin operations that need only an index, a type and optional mapping
     * content. The source and xcontent arguments are used only for UPSERT_MAPPING. An operation
     * not listed here returns false instead of throwing.
     */
    @Override
    public boolean performRequest(String index, String type, SearchRequestOperations searchRequestOperations, String source, XContentBuilder xcontent) {
        if (searchRequestOperations.equals(SearchRequestOperations.UPSERT_MAPPING)) {
            return putMapping(index, type, source, xcontent);
        } else if (searchRequestOperations.equals(SearchRequestOperations.CHECK_MAPPING)) {
            return checkMapping(index, type);
        } else if (searchRequestOperations.equals(SearchRequestOperations.CHECK_INDEX)) {
            return indexExists(index);
        } else if (searchRequestOperations.equals(SearchRequestOperations.CREATE_INDEX)) {
            return createIndex(index);
        } else if (searchRequestOperations.equals(SearchRequestOperations.TYPE_EXISTS)) {
            return typeExists(index, type);
        } else if (searchRequestOperations.equals(SearchRequestOperations.DELETE_INDEX)) {
            return deleteIndex(index);
        }
        return false;
    }

    /**
     * Returns the mapping version stored under the mapping's _meta._version for this index and
     * type. It falls back to the base type-mapping version when there is no _meta, no _version, or
     * the mapping source cannot be read.
     */
    @Override
    public String performRequest(String index, String type) {
       GetMappingsResponse getMappingsResponse = client.admin().indices()
                .getMappings(new GetMappingsRequest()
                        .indices(index).types(type))
                .actionGet();

       ImmutableOpenMap<String, MappingMetaData> mappingInfo = getMappingsResponse.getMappings().get(index);
       MappingMetaData mappingMetaData = mappingInfo.get(type);

       try {
           Map<String, Object> source = mappingMetaData.sourceAsMap();
           String currentVersion = TypeMappingUpgradeUtil.BASE_TYPE_MAPPING_VERSION.getVersionString();
           if (source.containsKey("_meta")){
               // The _meta entry is cast without a check, so its values are assumed to be strings.
               Map<String, String> customMetadata = (Map<String, String>) source.get("_meta");
               if (customMetadata != null && customMetadata.containsKey("_version")){

                       currentVersion = customMetadata.get("_version");
               }
           }
           return currentVersion;

       }catch (IOException e){
           logger.warn("Exception while validating type mapping. This could leave the index in an unknown state", e);
       }

        return TypeMappingUpgradeUtil.BASE_TYPE_MAPPING_VERSION.getVersionString();
    }

    /**
     * Reports whether the alias currently exists, blocking until the cluster answers.
     */
    @Override
    public boolean performRequest(String alias) {
        return client.admin().indices().prepareAliasesExist(alias).execute().actionGet().isExists();
    }

    /**
     * Unlike the boolean dispatcher, an unsupported operation here throws
     * UnsupportedOperationException. For UPSERT_MAPPING, aliasName is used as the mapping type and
     * params as the mapping source.
     */
    @Override
    public Boolean performRequest(String indexName, String aliasName, Map<String, Object> params, SearchRequestOperations searchRequestOperations) {
        if (searchRequestOperations.equals(SearchRequestOperations.CREATE_INDEX_ALIASES)){
            return createFilteredAliasForIndex(indexName, aliasName, params);
        } else if(searchRequestOperations.equals(SearchRequestOperations.UPSERT_MAPPING)) {
            return updateMapping(indexName, aliasName, params);
        } else {
            throw new UnsupportedOperationException("Unsupported operation." );
        }
    }

    @Override
    public void close() throws IOException {
        client.close();
    }

    public Client getClient() {
        return client;
    }

    /**
     * Puts the mapping for the given type with ignoreConflicts set. Returns whether the cluster
     * acknowledged it.
     */
    private Boolean updateMapping(String index, String alias, Map<String, Object> filter) {
        PutMappingRequest putMappingRequest = Requests.putMappingRequest(index)
                .type(alias)
                .ignoreConflicts(true)
                .source(filter);

        return client.admin().indices().putMapping(putMappingRequest).actionGet().isAcknowledged();

    }
    /**
     * The alias carries a term filter on tenantId taken from params, so searches through the alias
     * see only that tenant's documents in indexName. params must contain "tenantId".
     */
    private Boolean createFilteredAliasForIndex(String indexName, String alias, Map<String, Object> params) {
        final IndicesAliasesResponse indicesAliasesResponse =
                client.admin().indices().aliases(new IndicesAliasesRequest()
                        .addAlias(alias, FilterBuilders.termFilter("tenantId", params.get("tenantId")), indexName)
                ).actionGet();

        return indicesAliasesResponse.isAcknowledged();
    }

    private boolean deleteIndex(String indexName) {
        return client.admin().indices().delete(new DeleteIndexRequest(indexName)).actionGet().isAcknowledged();
    }

    private boolean typeExists(String indexName, String type) {
        final TypesExistsRequest typesExistsRequest = new TypesExistsRequest(new String[] {indexName}, new String[] {type});
        return client.admin().indices().typesExists(typesExistsRequest).actionGet().isExists();
    }

    /**
     * Runs an update asynchronously and reports back only through the handler. Failures thrown
     * while the request is being sent are also passed to the handler, so the caller sees one
     * failure path. The type and log number are not used here.
     */
    private void executeRequest(ActionRequestBuilder request, String type, Long logNr, final SearchClientResponseHandler handler) {

        // Every caller passes an update builder, so each write retries up to 10 times on a version
        // conflict before failing.
        if (request instanceof UpdateRequestBuilder){
            ((UpdateRequestBuilder) request).setRetryOnConflict(10);
        }

        // A null request skips the handler entirely, and only a debug message is logged.
        if (request != null) {
            try {
                request.execute(new ActionListener<UpdateResponse>() {
                    @Override
                    public void onResponse(UpdateResponse response) {
                        handler.onSuccess();
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        handler.onFailure(e);
                    }
                });
            } catch (Exception e){
                handler.onFailure(e);
            }
        } else {
            logger.debug("Something was wrong during the events processing. The execution REQUEST was NULL and the event was not marked as processed. If the error persists this should be investigated.");
        }
    }

    private boolean createIndex(String indexName) {
        return client.admin().indices().prepareCreate(indexName).execute().actionGet().isAcknowledged();
    }

    private boolean indexExists(String index) {
        return client.admin().indices().prepareExists(index).execute().actionGet().isExists();
    }

    /**
     * Reads cluster state for the index and returns true only if the index metadata exists and
     * holds a mapping for this type. A missing index gives false rather than an exception.
     */
    private boolean checkMapping(String indexName, String type) {
        ClusterState cs = client.admin().cluster().prepareState().setIndices(indexName).execute().actionGet().getState();
        IndexMetaData imd = cs.getMetaData().index(indexName);
        if (imd == null) {
            return false;
        }
        MappingMetaData mdd = imd.mapping(type);

        if (mdd != null) {
            return true;
        }
        return false;
    }

    /**
     * Either source form may be given. If both are non-null, the XContent set second replaces the
     * string source. Trace output is built only when trace logging is enabled.
     */
    private boolean putMapping(String indexName, String type, String source, XContentBuilder xcontent) {
        PutMappingRequestBuilder mappingRequestBuilder = client.admin().indices().preparePutMapping(indexName).setType(type);

        if (source != null) {
            if (logger.isTraceEnabled()) {
                logger.trace("Mapping for [" + indexName + "]/[" + type + "]=" + source);
            }
            mappingRequestBuilder.setSource(source);
        }
        if (xcontent != null) {
            if (logger.isTraceEnabled()) {
                try {
                    logger.trace("Mapping for [" + indexName + "]/[" + type + "]=" + xcontent.string());
                } catch (IOException e) {
                    // A failure to render the mapping for the trace log is only logged, and the
                    // mapping is still sent.
                    logger.error(e.getMessage(), e);
                }
            }
            mappingRequestBuilder.setSource(xcontent);
        }

        // Blocks until the cluster answers and returns whether the mapping change was
        // acknowledged.
        return mappingRequestBuilder.execute().actionGet().isAcknowledged();
    }

}
