package com.welvaren.api.security;

import org.springframework.security.authentication.AuthenticationProvider;

/**
 * <p>This interface can be implemented by custom classes in order to override the AuthenticationProvider for Spring-Security.</p>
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
public interface AlfrescoAuthenticationProviderOverride {

    /**
     * The returned provider takes the place of the default one; the implementation needs a public
     * no-argument constructor.
     */
    AuthenticationProvider createAuthenticationProvider();

}
