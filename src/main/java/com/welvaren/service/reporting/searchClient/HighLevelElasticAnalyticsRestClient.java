/*
 * Implements AnalyticsClient on an Elasticsearch RestHighLevelClient, issuing each operation as
 * one synchronous request with default request options. Index and alias calls catch IOException,
 * log it and return false; otherwise they return the server's acknowledgement or existence flag.
 * search passes IOException on to its caller. The update methods call the handler's onSuccess
 * after the request returns, or onFailure with the IOException when it fails, so callers learn the
 * outcome only through the handler.
 */
package com.welvaren.service.reporting.searchClient;

import com.welvaren.domain.runtime.ProcessableEvent;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.CreateIndexResponse;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.script.Script;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HighLevelElasticAnalyticsRestClient implements AnalyticsClient {

  private static final Logger logger = LoggerFactory.getLogger(HighLevelElasticAnalyticsRestClient.class);

  /**
   * The wrapped client is shared by every method; this class never opens or closes it.
   */
  private RestHighLevelClient client;

  public HighLevelElasticAnalyticsRestClient(RestHighLevelClient restHighLevelClient){
    this.client = restHighLevelClient;
  }

  @Override
  public boolean createIndex(final String index) {
    CreateIndexRequest indexRequest = new CreateIndexRequest(index);
    CreateIndexResponse indexResponse;
    try{
      indexResponse = client.indices().create(indexRequest, RequestOptions.DEFAULT);
    }catch(IOException e){
      logger.error(e.getMessage(), e);
      return false;
    }
    // The result is the cluster's acknowledgement flag; an IOException is logged and also reported
    // as false.
    return indexResponse.isAcknowledged();
  }

  @Override
  public boolean indexExist(final String index){
    GetIndexRequest getIndexRequest = new GetIndexRequest(index);
    try{
      boolean exist = client.indices().exists(getIndexRequest, RequestOptions.DEFAULT);
      return exist;
    }catch(IOException e){
      logger.error(e.getMessage(), e);
    }
    return false;
  }

  @Override
  public boolean createAlias(final String index, final String alias, final Map<String, Object> queryParams) {
    IndicesAliasesRequest aliasRequest = new IndicesAliasesRequest();
    // Adds a filtered alias: searches through the alias only see documents whose tenantId term
    // equals the tenantId value in queryParams.
    IndicesAliasesRequest.AliasActions aliasAction =
      new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD)
        .index(index)
        .filter(new TermQueryBuilder("tenantId", queryParams.get("tenantId")))
        .alias(alias);
    aliasRequest.addAliasAction(aliasAction);
    AcknowledgedResponse acknowledgedResponse;
    try{
      acknowledgedResponse = client.indices().updateAliases(aliasRequest, RequestOptions.DEFAULT);
    }catch(IOException e){
      logger.error(e.getMessage(), e);
      return false;
    }
    return acknowledgedResponse.isAcknowledged();
  }

  @Override
  public boolean aliasExists(final String index, final String... aliases) {
    GetAliasesRequest aliasRequest = new GetAliasesRequest(aliases);
    // With a null index the lookup is not limited to any index, so it checks whether the aliases
    // exist anywhere.
    if( index != null ) {
      aliasRequest.indices(index);
    }
    try{
      boolean exists = client.indices().existsAlias(aliasRequest, RequestOptions.DEFAULT);
      return exists;
    }catch(IOException e){
      logger.error(e.getMessage(), e);
      return false;
    }
  }

  @Override
  public SearchResponse search(final SearchRequest searchRequest) throws IOException {
    // Unlike the other methods, this one does not catch IOException;
    // TaskSlaReportGenerator.executeQuery catches and logs it.
    return this.client.search(searchRequest, RequestOptions.DEFAULT);
  }

  @Override
  public void updateDocumentWithScript(final String index, final String indexType, final String id, final Script script,
                                       final Map<String, Object> newDocMap, final ProcessableEvent event, final SearchClientResponseHandler responseHandler) {
    UpdateRequest updateRequest = new UpdateRequest(index, id);
    // If the document exists the script updates it; if not, newDocMap is inserted as the new
    // document.
    updateRequest.upsert(newDocMap);
    updateRequest.script(script);
    try{
      client.update(updateRequest, RequestOptions.DEFAULT);
      responseHandler.onSuccess();
    }catch(IOException e){
      logger.error("Error upserting document. ", e);
      responseHandler.onFailure(e);
    }
  }

  @Override
  public void updateDocument(final String index, final String indexType, final String id, final Map<String, Object> docSource,
                             final ProcessableEvent event, final SearchClientResponseHandler responseHandler) {
    UpdateRequest updateRequest = new UpdateRequest(index, id);
    // The same map serves as partial document and upsert body, so its fields are merged into an
    // existing document, or the map becomes the whole document when the id is new.
    updateRequest.doc(docSource);
    updateRequest.upsert(docSource);
    try{
      client.update(updateRequest, RequestOptions.DEFAULT);
      responseHandler.onSuccess();
    }catch(IOException e){
      logger.error("Error upserting document. ", e);
      responseHandler.onFailure(e);
    }
  }

  @Override
  public boolean deleteIndex(final String... index) {
    // Several index names can be deleted in one request; the result is true only if the server
    // acknowledges the deletion.
    DeleteIndexRequest indexRequest  = new DeleteIndexRequest(index);
    boolean deleted;
    try{
      deleted = client.indices().delete(indexRequest, RequestOptions.DEFAULT).isAcknowledged();
    }catch(IOException e){
      logger.error("Error upserting document. ", e);
      return false;
    }
    return deleted;
  }
}
