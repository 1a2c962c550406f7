/*
 * Maps a user to a row with first and last names, tenant and primary group ids, an external id,
 * status, account type, encoded password and last sync time. Identity is by database id: equals
 * and hashCode compare ids once one is assigned and fall back to object identity before that.
 * getFullName builds a display name from the two name parts.
 */
package com.welvaren.domain.idm;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang3.StringUtils;

@Entity
@Table(name = "IDM_USER")
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String email;
    private String firstName;
    private String lastName;
    private Long tenantId;
    /**
     * A plain id, not a mapped relation to Group.
     */
    private Long primaryGroupId;

    /**
     * The user's id in an external identity store (for example the login of a content repository).
     */
    private String externalId;

    @Enumerated(EnumType.STRING)
    private UserStatus status;

    /**
     * Defaults to ENTERPRISE and has no setter in this class.
     */
    @Enumerated(EnumType.STRING)
    private AccountType accountType = AccountType.ENTERPRISE;

    /**
     * Encoded password, or null.
     */
    private String password;

    /**
     * Last modification time in the external identity source at the last synchronization.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastSyncTimeStamp;

    public Long getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * First and last name, separated by a space when both are set.
     */
    public String getFullName() {
        // defaultString turns null into an empty string and trimToEmpty removes the spare space,
        // so ("Ann", null) gives "Ann", (null, null) gives "" and ("Ann", "Lee") gives "Ann Lee".
        return StringUtils.trimToEmpty(StringUtils.defaultString(firstName) + " " + StringUtils.defaultString(lastName));
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Long getPrimaryGroupId() {
        return primaryGroupId;
    }

    public void setPrimaryGroupId(Long primaryGroupId) {
        this.primaryGroupId = primaryGroupId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public UserStatus getStatus() {
        return status;
    }

    public void setStatus(UserStatus status) {
        this.status = status;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Milliseconds since the epoch, or null if the user has never been synchronized; the Date
     * itself has no getter.
     */
    public Long getLastSyncTimeStampEpoch() {
        return lastSyncTimeStamp != null ? lastSyncTimeStamp.getTime() : null;
    }

    public void setLastSyncTimeStamp(Date lastSyncTimeStamp) {
        this.lastSyncTimeStamp = lastSyncTimeStamp;
    }

    /** The same stored user (same id), whichever instance holds it; unsaved users only equal themselves. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Two users with null ids are equal only when they are the same instance, so unsaved users
        // in a set stay distinct.
        return other instanceof User && id != null && id.equals(((User) other).getId());
    }

    @Override
    public int hashCode() {
        // Before saving, the identity hash is used. Saving assigns an id and changes the hash, so
        // a user put into a HashSet before saving may not be found in it afterwards.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
