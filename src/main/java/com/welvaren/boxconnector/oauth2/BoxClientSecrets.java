/*
 * Holds the OAuth2 client settings for Box as a plain bean with one nested group of values. The
 * outer object wraps a single Details under the web property, and Details carries the
 * authorization and token endpoints, the client id and secret, and the redirect address. Every
 * field starts null and is set only through its setter, so any getter may return null.
 */
package com.welvaren.boxconnector.oauth2;

/**
 * The OAuth2 client settings of this application at Box (the "web" client).
 */
public class BoxClientSecrets {

    /**
     * Null until setWeb is called; callers reach every setting through this one object.
     */
    protected Details web;

    public Details getWeb() {
        return web;
    }

    public void setWeb(Details web) {
        this.web = web;
    }

    /**
     * Each value is kept as the string given; nothing here checks or parses the URIs.
     */
    public static class Details {

        protected String authUri;
        protected String clientId;
        protected String clientSecret;
        protected String tokenUri;
        protected String redirectUri;

        public String getAuthUri() {
            return authUri;
        }

        public void setAuthUri(String authUri) {
            this.authUri = authUri;
        }

        public String getClientId() {
            return clientId;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public String getClientSecret() {
            return clientSecret;
        }

        public void setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
        }

        public String getTokenUri() {
            return tokenUri;
        }

        public void setTokenUri(String tokenUri) {
            this.tokenUri = tokenUri;
        }

        public String getRedirectUri() {
            return redirectUri;
        }

        public void setRedirectUri(String redirectUri) {
            this.redirectUri = redirectUri;
        }
    }
}
