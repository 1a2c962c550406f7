package com.welvaren.service.runtime.integration.alfresco;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The identity service's answer to a token request: the access token, the refresh token and the
 * access token's lifetime in seconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthTokenResponse {

    @JsonProperty("access_token")
    protected String accessToken;

    @JsonProperty("refresh_token")
    protected String refreshToken;

    @JsonProperty("expires_in")
    protected int expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }
}
