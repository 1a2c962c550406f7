/*
 * Report entry with id, name and definition. The entity constructor fills id and name only.
 */
package com.welvaren.model.reporting;

import com.welvaren.domain.reporting.ReportDefinition;

/**
 * A report of the user's list; definition holds the report's parameter form as JSON.
 */
public class ReportRepresentation {

    protected Long id;
    protected String name;
    protected String definition;

    public ReportRepresentation() {
    }

    /**
     * Leaves definition null, so a caller that needs the parameter form must set it with
     * setDefinition afterwards.
     */
    public ReportRepresentation(ReportDefinition reportDefinition) {
        this.id = reportDefinition.getId();
        this.name = reportDefinition.getName();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }
}
