/*
 * Maps a user's account at an outside service to a row: the owning user through a many-to-one
 * join, a service id string, and either a user name with a password or OAuth access and refresh
 * tokens with an expiry time. Nothing here enforces which set of credentials is filled, and every
 * field is a plain value set through its accessor.
 */
package com.welvaren.domain.idm;

import com.welvaren.domain.idm.User;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A user's account at an outside service (serviceId): OAuth tokens, or a user name and password, which
 * are stored encrypted.
 */
@Entity
@Table(name = "IDM_USER_ACCOUNT")
public class UserAccount {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many-to-one, so one user can own several accounts; nothing here stops two accounts with the
     * same serviceId.
     */
    @ManyToOne
    @JoinColumn(name = "owner_id")
    private User owner;

    private String serviceId;

    private String username;

    /**
     * 1024 characters, leaving room for the encrypted form.
     */
    @Column(length = 1024)
    private String password;

    /**
     * Both tokens get 4000-character columns.
     */
    @Column(length = 4000)
    private String accessToken;

    @Column(length = 4000)
    private String refreshToken;

    /**
     * Keeps the date and the time; nothing here compares it with the clock.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date expiryDate;

    public Long getId() {
        return id;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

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
}
