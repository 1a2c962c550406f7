package com.welvaren.api.engine;

import org.activiti.spring.SpringProcessEngineConfiguration;

/**
 * This interface can be implemented by custom classes in order to be further configure
 * the Alfresco {@link SpringProcessEngineConfiguration} after that application is configured with the Spring configuration.
 * The class must implement this interface and make sure on classpath is a spring.factories file:
 * 
 * org.springframework.context.ApplicationContextInitializer=[full class-name of implementation]
 * 
 * The implementation will have checked properties set (like dataSource, etc.) and can then further tweak
 * the processEngineConfiguration.
 * 
 */
public interface ProcessEngineConfigurationConfigurer {
    
    /**
     * Called after the application's Spring setup, with properties like the dataSource already
     * set, so overriding them here replaces the application's values.
     */
    void processEngineConfigurationInitialized(SpringProcessEngineConfiguration processEngineConfiguration);

}
