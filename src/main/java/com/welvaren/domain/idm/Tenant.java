/*
 * Maps a tenant to a row: name, optional logo id, domain, user limit, an active flag, creation and
 * update times, and an optional id for the multi-schema setup. The id comes from the identity
 * column, and the setters do no checks. There is no deletion timestamp; the active flag is the
 * only status field.
 */
package com.welvaren.domain.idm;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "IDM_TENANT")
public class Tenant {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private Long logoId;

    private String domain;

    /**
     * An Integer, so null is allowed and stays distinct from zero; no limit is enforced here.
     */
    private Integer maxUsers;

    /**
     * New tenants start active; as a primitive it cannot be null.
     */
    private boolean active = true;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    /**
     * Named lastUpdate here, unlike lastUpdated on the other entities in this package.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastUpdate;

    /**
     * Id under which the tenant is known to the multi-schema setup (reporting indexes use it), or null.
     */
    private Long msmtTenantId;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Id of the tenant's logo image (an ImageUpload), or null.
     */
    public Long getLogoId() {
        return logoId;
    }

    public void setLogoId(Long logoId) {
        this.logoId = logoId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Integer getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(Integer maxUsers) {
        this.maxUsers = maxUsers;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public Long getMsmtTenantId() {
        return msmtTenantId;
    }

    public void setMsmtTenantId(Long msmtTenantId) {
        this.msmtTenantId = msmtTenantId;
    }
}
