package com.welvaren.api.security;

import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * <p>This interface can be implemented by custom classes in order to override the PasswordEncoder for Spring-Security.</p>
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
public interface AlfrescoPasswordEncoderOverride {

    /**
     * The returned encoder replaces the default one, so stored password hashes must be ones it can
     * match.
     */
    PasswordEncoder createPasswordEncoder();

}
