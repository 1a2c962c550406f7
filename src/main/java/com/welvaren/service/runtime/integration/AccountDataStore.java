/*
 * Stores OAuth credentials for one external service in user account records, so the OAuth client
 * library can load and save tokens per user. Keys are user ids written as decimal strings, and
 * every lookup is scoped by serviceId, so each store only sees the accounts of its own service.
 * Only containsKey, get and set touch records; every other operation throws
 * UnsupportedOperationException, so callers cannot count, enumerate, clear or delete through this
 * store.
 */
package com.welvaren.service.runtime.integration;

import com.welvaren.domain.idm.UserAccount;
import com.welvaren.service.api.UserAccountService;
import com.welvaren.service.api.UserService;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.util.store.DataStore;
import com.google.api.client.util.store.DataStoreFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

public class AccountDataStore implements DataStore<StoredCredential> {

    protected AccountDataStoreFactory parent;
    protected String id;

    protected UserService userService;
    protected UserAccountService userAccountService;

    /**
     * Scopes every account query; the factory supplies it from its getServiceId.
     */
    protected String serviceId;

    public AccountDataStore(AccountDataStoreFactory parent, String id, String serviceId, UserService userService,
            UserAccountService userAccountService) {
        this.parent = parent;
        this.id = id;
        this.serviceId = serviceId;

        this.userService = userService;
        this.userAccountService = userAccountService;
    }

    @Override
    public DataStoreFactory getDataStoreFactory() {
        return parent;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int size() throws IOException {
        throw new UnsupportedOperationException("Not allowed to clear this store");
    }

    @Override
    public boolean isEmpty() throws IOException {
        throw new UnsupportedOperationException("Not allowed to clear this store");
    }

    @Override
    public boolean containsKey(String key) throws IOException {
        // The key is parsed with Long.valueOf, so a key that is not a decimal user id throws
        // NumberFormatException instead of returning false.
        UserAccount userAccount = userAccountService.findByServiceIdAndOwnerId(serviceId, Long.valueOf(key));
        return (userAccount != null);
    }

    @Override
    public boolean containsValue(StoredCredential value) throws IOException {
        throw new UnsupportedOperationException("Not allowed to get by value");
    }

    @Override
    public Set<String> keySet() throws IOException {
        throw new UnsupportedOperationException("Not allowed to clear this store");
    }

    @Override
    public Collection<StoredCredential> values() throws IOException {
        throw new UnsupportedOperationException("Not allowed to iterate this store");
    }

    @Override
    public StoredCredential get(String key) throws IOException {
        // Stays null when the user has no account for this service, which is the DataStore result
        // for a missing key.
        StoredCredential result = null;
        UserAccount userAccount = userAccountService.findByServiceIdAndOwnerId(serviceId, Long.valueOf(key));
        if (userAccount != null) {
            // Copies both tokens and turns the stored expiry Date into epoch milliseconds, the
            // form StoredCredential holds.
            result = new StoredCredential().setAccessToken(userAccount.getAccessToken()).setRefreshToken(userAccount.getRefreshToken())
                    .setExpirationTimeMilliseconds(userAccount.getExpiryDate().getTime());
        }
        return result;
    }

    @Override
    public DataStore<StoredCredential> set(String key, StoredCredential value) throws IOException {
        UserAccount userAccount = userAccountService.findByServiceIdAndOwnerId(serviceId, Long.valueOf(key));

        // A credential without an access token counts as a removal: the user's account for this
        // service is deleted, and nothing happens if there is none.
        if (value.getAccessToken() == null) {
            if (userAccount != null) {
                userAccountService.deleteAccount(userAccount);
            }
        } else {

            // The first save for this user and service creates the record and links it to the
            // active user with the key's id; later saves update the found record instead of adding
            // another.
            if (userAccount == null) {
                userAccount = new UserAccount();
                userAccount.setServiceId(serviceId);
                userAccount.setOwner(userService.findActiveUser(Long.valueOf(key)));
            }
            userAccount.setAccessToken(value.getAccessToken());
            userAccount.setRefreshToken(value.getRefreshToken());
            userAccount.setExpiryDate(new Date(value.getExpirationTimeMilliseconds()));
            userAccountService.saveUserAccount(userAccount);
        }
        return this;
    }

    @Override
    public DataStore<StoredCredential> clear() throws IOException {
        throw new UnsupportedOperationException("Not allowed to clear this store");
    }

    @Override
    public DataStore<StoredCredential> delete(String key) throws IOException {
        throw new UnsupportedOperationException("Not allowed to delete from this store");
    }

}
