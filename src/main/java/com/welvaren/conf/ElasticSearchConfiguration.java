/*
 * Creates the single high-level Elasticsearch REST client for reporting and wraps it as the
 * analyticsClient bean that report queries go through. The client is built from the host, port and
 * scheme settings, which default to localhost, 9200 and http.
 */
package com.welvaren.conf;

import com.welvaren.service.reporting.searchClient.AnalyticsClient;
import com.welvaren.service.reporting.searchClient.HighLevelElasticAnalyticsRestClient;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The search server of the reports, at the address that elastic-search.server.* names.
 */
@Configuration
public class ElasticSearchConfiguration {

    /**
     * destroyMethod close releases the client's HTTP connections when the context shuts down.
     */
    @Bean(destroyMethod = "close")
    public RestHighLevelClient restHighLevelClient(@Value("${elastic-search.server.host:localhost}") String host,
            @Value("${elastic-search.server.port:9200}") int port, @Value("${elastic-search.server.scheme:http}") String scheme) {
        return new RestHighLevelClient(RestClient.builder(new HttpHost(host, port, scheme)));
    }

    @Bean(name = "analyticsClient")
    public AnalyticsClient analyticsClient(RestHighLevelClient restHighLevelClient) {
        return new HighLevelElasticAnalyticsRestClient(restHighLevelClient);
    }
}
