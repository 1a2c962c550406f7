package com.welvaren.service.api;

import com.welvaren.alfrescoconnector.UserCredentials;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.idm.UserAccount;

import java.util.List;

/**
 * The users' accounts at outside services, keyed by service id and owner. User names and passwords
 * are stored encrypted; the get*Decrypted* methods give them back in clear.
 */
public interface UserAccountService {

    /**
     * Null when the user has no account for the service.
     */
    UserAccount findByServiceIdAndOwnerId(String serviceId, Long ownerId);

    List<UserAccount> findAllByOwnerId(Long ownerId);

    UserAccount saveUserAccount(UserAccount userAccount);

    void deleteAccount(UserAccount userAccount);

    void deleteAllAccountsForService(String serviceId);

    /**
     * Moves every account of the old service id to the new one.
     */
    void updateServiceId(String oldServiceId, String newServiceId);

    UserAccount createUserAccountWithCredentials(User owner, String serviceId, UserCredentials credentials);

    UserAccount updateCredentials(UserAccount userAccount, UserCredentials credentials);

    String getDecryptedUsername(UserAccount userAccount);

    String getDecryptedPassword(UserAccount userAccount);

    String getEncryptedUsername(String username);

}
