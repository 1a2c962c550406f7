/*
 * Maps an event on a tenant to a row: when it happened, its type string, the tenant, the acting
 * user's id and optional JSON extra info. The four-argument constructor sets the core fields,
 * which have no setters afterwards. Only the extra info can change, either as raw text or built
 * from key and value pairs with a Jackson ObjectMapper.
 */
package com.welvaren.domain.idm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Something that happened to a tenant (created, renamed, a group changed, ...), with the user who did it
 * (null when nobody was authenticated) and optional extra information as JSON.
 */
@Entity
@Table(name = "IDM_TENANT_EVENT")
public class TenantEvent {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long tenantId;

    private Long userId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date eventTime;

    private String eventType;

    /**
     * A 4000-character column; longer JSON from setExtraInfo is not trimmed before it is stored.
     */
    @Column(length = 4000)
    private String extraInfo;

    /**
     * No-argument constructor for the persistence provider; it leaves every field null.
     */
    public TenantEvent() {
    }

    public TenantEvent(Date eventTime, String eventType, Long tenantId, User user) {
        this.eventTime = eventTime;
        this.eventType = eventType;
        this.tenantId = tenantId;
        // Keeps only the id, so a null user gives a null userId, and so does a user that has not
        // been saved yet.
        this.userId = user != null ? user.getId() : null;
    }

    public Long getId() {
        return id;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public Long getUserId() {
        return userId;
    }

    public Date getEventTime() {
        return eventTime;
    }

    public String getEventType() {
        return eventType;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Stores the given keys and values (key, value, key, value, ...) as a JSON object.
     */
    public void setExtraInfo(ObjectMapper objectMapper, Object... keysAndValues) {
        // A LinkedHashMap keeps keys in argument order, so the JSON fields appear in the order
        // given. A repeated key keeps its first position but takes the last value.
        Map<Object, Object> info = new LinkedHashMap<>();
        // Walks the arguments in pairs; with an odd count the last key has no value and is
        // dropped, so ("name", "A", "old") gives {"name":"A"}.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            info.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        try {
            // With no pairs this stores "{}".
            this.extraInfo = objectMapper.writeValueAsString(info);
        } catch (JsonProcessingException e) {
            // Rethrows Jackson's checked exception as an unchecked one, and extraInfo keeps its
            // previous value.
            throw new IllegalArgumentException("Could not serialize the extra info", e);
        }
    }
}
