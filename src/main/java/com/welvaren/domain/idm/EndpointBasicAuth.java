/*
 * Maps a tenant's named basic-auth credentials for REST endpoints, with audit columns for who
 * created, last updated and deleted an entry and when. The creator, updater and deleter are
 * many-to-one joins to User, while the tenant is a plain id. The audit fields have setters only,
 * so callers write them but cannot read them back through this class. Deleting sets the time and
 * user rather than removing the row, and EndpointConfiguration rows may still point at it.
 */
package com.welvaren.domain.idm;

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
 * Basic-auth credentials of a tenant for REST endpoints. The password is stored encrypted. A
 * deleted entry keeps its row with the time it was deleted.
 */
@Entity
@Table(name = "IDM_ENDPOINT_BASIC_AUTH")
public class EndpointBasicAuth {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long tenantId;

    private String name;

    private String username;

    /**
     * Widened to 1024 characters to hold the encrypted form of the password.
     */
    @Column(length = 1024)
    private String password;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastUpdated;

    @ManyToOne
    @JoinColumn(name = "last_updated_by")
    private User lastUpdatedBy;

    /**
     * Null while the entry is in use; a value marks it deleted, and deletedBy records who deleted
     * it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date deleted;

    @ManyToOne
    @JoinColumn(name = "deleted_by")
    private User deletedBy;

    /**
     * There is no setter for the id, because the identity column assigns it when the row is
     * inserted.
     */
    public Long getId() {
        return id;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setLastUpdatedBy(User lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

    public void setDeleted(Date deleted) {
        this.deleted = deleted;
    }

    public void setDeletedBy(User deletedBy) {
        this.deletedBy = deletedBy;
    }
}
