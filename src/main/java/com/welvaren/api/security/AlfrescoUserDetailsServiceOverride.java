package com.welvaren.api.security;

import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * <p>This interface can be implemented by custom classes in order to override the UserDetailsService for Spring-Security.</p>
 * 
 * <p>The implementation must provide one public default constructor.</p>
 * 
 * <p>The class must implement this interface and make sure on classpath is a spring.factories file:
 * 
 * {@code org.springframework.context.ApplicationContextInitializer=[full class-name of implementation]}
 * 
 * </p>
 *
 */
public interface AlfrescoUserDetailsServiceOverride {

    /**
     * The returned service replaces the default user lookup; the implementation needs a public
     * no-argument constructor.
     */
    UserDetailsService createUserDetailsService();

}
