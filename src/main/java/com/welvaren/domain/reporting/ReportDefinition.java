/*
 * Stores a user's saved report as a JPA entity. It points by string id to the generator that
 * builds the report and keeps the entered parameter values as one text blob. The fields are plain
 * getter and setter pairs; the id comes from the database, while created is set only by the
 * caller.
 */
package com.welvaren.domain.reporting;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A report of a user: the generator that makes it, typed "report" or "parametrized-report", with
 * the saved parameter values as JSON, optionally for one app.
 */
@Entity
@Table(name = "RPT_REPORT_DEFINITION")
public class ReportDefinition {

    /**
     * Generated by the database's identity column, so it is null before the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String description;

    /**
     * Refers to the generator by a string id rather than a relation, so the database does not
     * check that the generator exists.
     */
    private String reportGeneratorId;

    private String type;

    /**
     * The owning user is held as a bare id, not a mapped relation.
     */
    private Long userId;

    private Long appId;

    @Lob
    private String savedParams;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getReportGeneratorId() {
        return reportGeneratorId;
    }

    public void setReportGeneratorId(String reportGeneratorId) {
        this.reportGeneratorId = reportGeneratorId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public String getSavedParams() {
        return savedParams;
    }

    public void setSavedParams(String savedParams) {
        this.savedParams = savedParams;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
