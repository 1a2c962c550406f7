package com.welvaren.api.security;

import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * <p>This interface can be implemented by custom classes in order to override the authentication manager Spring-Security.</p>
 * 
 * <p>The class must implement this interface and make sure on classpath is a spring.factories file:
 * 
 * {@code org.springframework.context.ApplicationContextInitializer=[full class-name of implementation]}
 * 
 * </p>
 *
 */
public interface AlfrescoSecurityConfigOverride {

    /**
     * Receives the default user details service so the override can still use it when building the
     * authentication manager.
     */
    void configureGlobal(AuthenticationManagerBuilder auth, UserDetailsService alfrescoUserDetailsService);

}
