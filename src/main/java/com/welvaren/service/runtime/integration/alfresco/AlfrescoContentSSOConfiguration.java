/*
 * Holds the settings for single sign-on against an Alfresco content service: client id and secret,
 * scope, realm, and the redirect, authorization, token and login URIs. Each setter returns the
 * same instance, so a configuration can be filled in one chained expression, and each getter
 * returns the stored value as set, which is null until it is assigned.
 */
package com.welvaren.service.runtime.integration.alfresco;

public class AlfrescoContentSSOConfiguration {

	/**
	 * Protected fields are visible to subclasses and to classes in this package, which can read or
	 * write them without going through the setters.
	 */
	protected String clientId;
	protected String clientSecret;
	protected String scope;
	protected String realm;
    protected String redirectUri;
	protected String authUri;
	protected String tokenUri;
	protected String loginUri;

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}
	
	public String getScope() {
		return scope;
	}


	public AlfrescoContentSSOConfiguration setClientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	public AlfrescoContentSSOConfiguration setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
		return this;
	}

	public AlfrescoContentSSOConfiguration setScope(String scope) {
		this.scope = scope;
		return this;
	}

	public String getRealm() {
		return realm;
	}

	public AlfrescoContentSSOConfiguration setRealm(String realm) {
		this.realm = realm;
		return this;
	}
    
	public String getRedirectUri() {
		return redirectUri;
	}

	public AlfrescoContentSSOConfiguration setRedirectUri(String redirectUri) {
	    this.redirectUri = redirectUri;
        return this;
	}
	
	public String getAuthUri() {
		return authUri;
	}

	public AlfrescoContentSSOConfiguration setAuthUri(String authUri) {
		this.authUri = authUri;
		return this;
	}

	public String getTokenUri() {
		return tokenUri;
	}

	public AlfrescoContentSSOConfiguration setTokenUri(String tokenUri) {
		this.tokenUri = tokenUri;
		return this;
	}
	
	public String getLoginUri() {
		return loginUri;
	}

	public AlfrescoContentSSOConfiguration setLoginUri(String loginUri) {
		this.loginUri = loginUri;
		return this;
	}
}
