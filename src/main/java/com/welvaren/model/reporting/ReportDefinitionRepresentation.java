/*
 * Plain request bean for creating a report: a name, a type, the id of the generator that produces
 * it and its saved parameters, all set and read back unchanged.
 */
package com.welvaren.model.reporting;

/**
 * A new report as a client sends it.
 */
public class ReportDefinitionRepresentation {

    protected String name;
    protected String type;
    protected String reportGeneratorId;
    /**
     * A single string; nothing here parses or checks its format.
     */
    protected String savedParams;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getReportGeneratorId() {
        return reportGeneratorId;
    }

    public void setReportGeneratorId(String reportGeneratorId) {
        this.reportGeneratorId = reportGeneratorId;
    }

    public String getSavedParams() {
        return savedParams;
    }

    public void setSavedParams(String savedParams) {
        this.savedParams = savedParams;
    }
}
