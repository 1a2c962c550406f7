package com.welvaren.api.security;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;

/**
 * <p>This interface can be implemented by custom classes in order to completely override how the REST API authentication
 * is configured. Use with care - Alfresco makes absolutely no guarantees that things will properly function
 * after configuring custom REST API authentication. If problems occur please simply disable the override
 * and try again to replicate the problem.</p>
 * 
 * <p>The configure() method will also only called when one of the three API authentication mechanisms
 * are enabled </p>
 * 
 * <p>The class must implement this interface and make sure on classpath is a spring.factories file:
 * 
 * {@code org.springframework.context.ApplicationContextInitializer=[full class-name of implementation]}
 * 
 * </p>
 *
 */
public interface AlfrescoApiSecurityOverride {

    /**
     * Replaces the default API authentication setup entirely, so everything the REST API needs
     * must be configured here; only invoked when an API authentication mechanism is enabled.
     */
    void configure(HttpSecurity http) throws Exception;

}
