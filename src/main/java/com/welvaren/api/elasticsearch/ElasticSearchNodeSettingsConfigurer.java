package com.welvaren.api.elasticsearch;

import org.elasticsearch.common.settings.ImmutableSettings;

/**
 * Implementations receive the settings builder and may change the configuration through the
 * Elastic Search API.
 */
public interface ElasticSearchNodeSettingsConfigurer {

    /**
     * Gives enough information to configure the settings programmatically.
     * @param settingsBuilder the settings builder holding the current configuration. Can be customized using Elastic Search API
     */
    void elasticSearchSettingsInitialized(final ImmutableSettings.Builder settingsBuilder);
    
}
