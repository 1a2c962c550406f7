package com.welvaren.api.msmt;

import com.welvaren.domain.idm.User;

/**
 * Service implementation used to resolve a user key for the provisioner API.
 * 
 */
public interface MsmtUserKeyResolver {
    
    /**
     * Returns the key that identifies the given user to the provisioner API.
     */
    String determineUserKey(User user);

}
