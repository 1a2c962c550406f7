package com.welvaren.api.engine;

import com.welvaren.dmn.engine.DmnEngineConfiguration;

/**
 * This interface can be implemented by custom classes in order to be further configure
 * the Alfresco {@link DmnEngineConfiguration} after that application is configured with the Spring configuration.
 * The class must implement this interface and make sure on classpath is a spring.factories file:
 * 
 * org.springframework.context.ApplicationContextInitializer=[full class-name of implementation]
 * 
 * The implementation will have checked properties set (like dataSource, etc.) and can then further tweak
 * the DmnEngineConfiguration.
 * 
 */
public interface DmnEngineConfigurationConfigurer {
    
    /**
     * Receives the configuration with checked properties such as the dataSource already set, so
     * changes made here apply on top of the application's own settings.
     */
    void dmnEngineConfigurationInitialized(DmnEngineConfiguration standaloneDmnEngineConfiguration);

}
