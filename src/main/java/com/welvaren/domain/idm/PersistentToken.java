/*
 * Maps a persistent login to a row keyed by its series string, with the current token value, the
 * time it was issued, the client address and agent, and the user and tenant ids. The key is not
 * generated, so the caller must set a unique series before persisting. The user and tenant are
 * plain ids, not joins.
 */
package com.welvaren.domain.idm;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A login that lasts beyond one request: the series identifies it, the token value is what the
 * client presents, with the address and agent it was issued to.
 */
@Entity
@Table(name = "IDM_PERSISTENT_TOKEN")
public class PersistentToken {

    /**
     * Primary key supplied by the caller, because there is no generated value; it must be set
     * before the entity is saved.
     */
    @Id
    private String series;

    /**
     * Can be replaced for the same series while the series stays the row's identity.
     */
    private String tokenValue;

    @Temporal(TemporalType.TIMESTAMP)
    private Date tokenDate;

    private String ipAddress;

    private String userAgent;

    /**
     * Plain ids, so neither the user nor the tenant is loaded with the token.
     */
    private Long userId;

    private Long tenantId;

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public String getTokenValue() {
        return tokenValue;
    }

    public void setTokenValue(String tokenValue) {
        this.tokenValue = tokenValue;
    }

    public Date getTokenDate() {
        return tokenDate;
    }

    public void setTokenDate(Date tokenDate) {
        this.tokenDate = tokenDate;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }
}
