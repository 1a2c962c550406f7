/*
 * Plain mutable bean describing a report generator by id, name, type and title key, with no logic
 * beyond getters and setters.
 */
package com.welvaren.model.reporting;

public class ReportGeneratorRepresentation {

    protected String id;
    protected String name;
    protected String type;
    /**
     * Holds a key rather than display text; nothing here resolves it.
     */
    protected String titleKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getTitleKey() {
        return titleKey;
    }

    public void setTitleKey(String titleKey) {
        this.titleKey = titleKey;
    }
}
