/*
 * Hands the OAuth client library AccountDataStore instances bound to the service id of a concrete
 * subclass and to the injected user services.
 */
package com.welvaren.service.runtime.integration;

import com.welvaren.service.api.UserAccountService;
import com.welvaren.service.api.UserService;
import com.google.api.client.util.store.AbstractDataStoreFactory;
import com.google.api.client.util.store.DataStore;

import java.io.IOException;
import java.io.Serializable;

import javax.inject.Inject;

public abstract class AccountDataStoreFactory extends AbstractDataStoreFactory {

	@Inject private UserService userService;
	@Inject private UserAccountService userAccountService;

	public abstract String getServiceId();

	@Override
	protected <V extends Serializable> DataStore<V> createDataStore(String id) throws IOException {
		// The unchecked cast serves any requested value type, but the store only handles
		// StoredCredential values.
		return (DataStore<V>) new AccountDataStore(this, id, getServiceId(), userService, userAccountService);
	}
}
