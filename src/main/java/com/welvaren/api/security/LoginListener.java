package com.welvaren.api.security;

import com.welvaren.domain.idm.User;

/**
 * <p>This interface can be implemented by custom classes in order to listen to user logins.</p>
 * 
 * <p>The class must implement this interface and make sure on classpath is a spring.factories file:
 * 
 * {@code org.springframework.context.ApplicationContextInitializer=[full class-name of implementation]}
 * 
 * </p>
 */
public interface LoginListener {
    
    /**
     * Called with the user who has just logged in.
     */
    void onLogin(User user);

}
