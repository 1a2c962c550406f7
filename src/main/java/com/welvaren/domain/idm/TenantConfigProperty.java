/*
 * Maps one key and value of a tenant's configuration to a row, with creation, update and deletion
 * times. The tenant is a plain id and the key a plain string. No uniqueness constraint on tenant
 * and key is declared here, so callers decide which row counts when two rows share a key, for
 * example by skipping rows that carry a deletion time.
 */
package com.welvaren.domain.idm;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A configuration value of a tenant under a key. A deleted property keeps its row with the time it
 * was deleted.
 */
@Entity
@Table(name = "IDM_TENANT_CONFIG")
public class TenantConfigProperty {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long tenantId;

    private String propertyKey;

    /**
     * The column length of 4000 bounds the size of the value.
     */
    @Column(length = 4000)
    private String propertyValue;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastUpdated;

    /**
     * Null for a live property; a value marks it deleted while the row stays.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date deleted;

    public Long getId() {
        return id;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Date getDeleted() {
        return deleted;
    }

    public void setDeleted(Date deleted) {
        this.deleted = deleted;
    }
}
