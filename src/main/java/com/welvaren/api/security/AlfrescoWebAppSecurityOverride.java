package com.welvaren.api.security;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;

/**
 * <p>This interface can be implemented by custom classes in order to completely override how webapp authentication
 * is configured. Use with care - Alfresco makes absolutely no guarantees that things will properly function
 * after configuring custom webapp authentication. If problems occur please simply disable the override
 * and try again to replicate the problem.</p>
 * 
 * <p>The class must implement this interface and make sure on classpath is a spring.factories file:
 * 
 * {@code org.springframework.context.ApplicationContextInitializer=[full class-name of implementation]}
 * 
 * </p>
 *
 */
public interface AlfrescoWebAppSecurityOverride {

    /**
     * Replaces the whole default webapp authentication setup, so everything the webapp needs for
     * authentication must be configured here.
     */
    void configure(HttpSecurity http) throws Exception;

}
