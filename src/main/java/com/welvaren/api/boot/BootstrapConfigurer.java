package com.welvaren.api.boot;

import org.springframework.context.ApplicationContext;

/**
 * This interface can be implemented by custom classes in order to be further configure
 * the Spring {@link ApplicationContext} after Alfresco has initialized it's own beans.
 * The class must implement this interface and make sure on classpath is a spring.factories file:
 * 
 * org.springframework.context.ApplicationContextInitializer=[full class-name of implementation]
 * 
 */
public interface BootstrapConfigurer {
    
    /**
     * Called during the initialisation of the {@link ApplicationContext}, right before it is refreshed.
     */
    void applicationContextInitialized(ApplicationContext applicationContext);

}
