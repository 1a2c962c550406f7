/*
 * Maps one synchronization run to a row with its type, tenant, the newest source change time, the
 * time it ran, and a content id for its log. The id comes from the identity column, and every
 * other field is a plain value set by the caller.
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

/**
 * One run of a user and group synchronization: its type, the newest change seen in the source (timeStamp), when
 * it ran, and the id of its log in the content store.
 */
@Entity
@Table(name = "IDM_SYNC_LOG_ENTRY")
public class SyncLogEntry {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A free-form string rather than an enum, so any type name is accepted.
     */
    private String type;

    private Long tenantId;

    /**
     * Both timestamps keep the date and the time, not only the day.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date timeStamp;

    @Temporal(TemporalType.TIMESTAMP)
    private Date executionTimeStamp;

    /**
     * A plain string key rather than a mapped relation, so the log itself is never loaded with the
     * entry.
     */
    private String contentId;

    public Long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Date getExecutionTimeStamp() {
        return executionTimeStamp;
    }

    public void setExecutionTimeStamp(Date executionTimeStamp) {
        this.executionTimeStamp = executionTimeStamp;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }
}
