/*
 * Maps a tenant's database connection settings to a row, with the JSON config in a large-object
 * column and times for creation, last update and deletion. The id has no setter and comes from the
 * identity column on insert. Setting the deletion time marks the row deleted without removing it,
 * so queries that want only live data sources have to filter on that column.
 */
package com.welvaren.domain.idm;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A JDBC database of a tenant. The config is JSON with the keys jdbcUrl, driverClass, username and password.
 * A deleted data source keeps its row with the time it was deleted.
 */
@Entity
@Table(name = "IDM_DATA_SOURCE")
public class DataSource {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * A plain tenant id rather than a mapped relation, so the Tenant is never loaded along with
     * the data source.
     */
    private Long tenantId;

    /**
     * The large-object mapping lets the JSON grow beyond a default string column; its contents are
     * neither parsed nor checked here.
     */
    @Lob
    @Column(name = "config")
    private String config;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastUpdated;

    /**
     * Null while the data source is in use; any value marks it deleted.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date deleted;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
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
