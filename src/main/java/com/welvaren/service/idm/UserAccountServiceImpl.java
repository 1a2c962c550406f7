/*
 * Keeps per-owner account records for external services, found by service id and owner. New
 * accounts and credential changes both pass through updateCredentials, so accounts built that way
 * never hold a plain user name or password, and the decrypt getters give the clear values back.
 * The other methods hand their arguments straight to the repository, with no encryption involved.
 */
package com.welvaren.service.idm;

import com.welvaren.alfrescoconnector.UserCredentials;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.idm.UserAccount;
import com.welvaren.repository.idm.UserAccountRepository;
import com.welvaren.service.api.UserAccountService;
import com.welvaren.service.common.SecureKeyCipherService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps user accounts in IDM_USER_ACCOUNT. The user name and password of an account are encrypted
 * with {@link SecureKeyCipherService} before they are stored; tokens are stored as given.
 */
@Service
public class UserAccountServiceImpl implements UserAccountService {

    @Autowired
    protected UserAccountRepository userAccountRepository;

    @Autowired
    protected SecureKeyCipherService secureKeyCipherService;

    @Override
    public UserAccount findByServiceIdAndOwnerId(String serviceId, Long ownerId) {
        return userAccountRepository.findByServiceIdAndOwnerId(serviceId, ownerId);
    }

    @Override
    public List<UserAccount> findAllByOwnerId(Long ownerId) {
        return userAccountRepository.findAllByOwnerId(ownerId);
    }

    @Override
    public UserAccount saveUserAccount(UserAccount userAccount) {
        // Saves the account as given: its credentials are not encrypted here, so they must already
        // be in stored form.
        return userAccountRepository.save(userAccount);
    }

    @Override
    public void deleteAccount(UserAccount userAccount) {
        userAccountRepository.delete(userAccount);
    }

    @Override
    public void deleteAllAccountsForService(String serviceId) {
        userAccountRepository.deleteByServiceId(serviceId);
    }

    @Override
    public void updateServiceId(String oldServiceId, String newServiceId) {
        userAccountRepository.updateServiceId(oldServiceId, newServiceId);
    }

    @Override
    public UserAccount createUserAccountWithCredentials(User owner, String serviceId, UserCredentials credentials) {
        UserAccount userAccount = new UserAccount();
        // Owner and service id are set before updateCredentials saves, so the new account is
        // written once, already holding encrypted values.
        userAccount.setOwner(owner);
        userAccount.setServiceId(serviceId);
        return updateCredentials(userAccount, credentials);
    }

    /**
     * Replaces the stored user name and password with the encrypted credentials and saves.
     */
    @Override
    public UserAccount updateCredentials(UserAccount userAccount, UserCredentials credentials) {
        userAccount.setUsername(secureKeyCipherService.encrypt(credentials.getUsername()));
        userAccount.setPassword(secureKeyCipherService.encrypt(credentials.getPassword()));
        return userAccountRepository.save(userAccount);
    }

    @Override
    public String getDecryptedUsername(UserAccount userAccount) {
        // Reverses the encryption updateCredentials applied; the account must hold a value that
        // was stored that way.
        return secureKeyCipherService.decrypt(userAccount.getUsername());
    }

    @Override
    public String getDecryptedPassword(UserAccount userAccount) {
        return secureKeyCipherService.decrypt(userAccount.getPassword());
    }

    @Override
    public String getEncryptedUsername(String username) {
        // Encrypts a single plain user name without reading or changing any account.
        return secureKeyCipherService.encrypt(username);
    }
}
