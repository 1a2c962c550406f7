package com.welvaren.boxconnector;

import java.util.Date;

/**
 * The OAuth2 tokens a user gave this application for Box, with the expiry of the access token.
 */
public class AuthToken {

    protected String accessToken;
    protected String refreshToken;
    protected Date expiryDate;
    protected Long user;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * Id of the user the tokens belong to.
     */
    public Long getUser() {
        return user;
    }

    public void setUser(Long user) {
        this.user = user;
    }
}
