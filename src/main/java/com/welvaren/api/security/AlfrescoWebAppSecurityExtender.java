package com.welvaren.api.security;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;

/**
 * <p>This interface can be implemented by custom classes in order to be able to add additional configuration
 * for the webapp authentication, after the default, authentication mechanism has been configured.</p>
 * 
 * <p>The class must implement this interface and make sure on classpath is a spring.factories file:
 * 
 * {@code org.springframework.context.ApplicationContextInitializer=[full class-name of implementation]}
 * 
 * </p>
 *
 */
public interface AlfrescoWebAppSecurityExtender {

    /**
     * Runs after the default webapp authentication is configured, so rules added here extend it
     * rather than replace it.
     */
    void configure(HttpSecurity http) throws Exception;

}
