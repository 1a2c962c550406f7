/*
 * Base of every chart and table in a report. A subclass passes its fixed type name to the
 * constructor, and there is no setter for it. Title, title key and description key are optional
 * and set afterwards, so a client may show either a literal title or a translated one.
 */
package com.welvaren.domain.reporting;

/**
 * One chart or table of a report. The type tells the client how to draw it.
 */
public abstract class ReportDataElementRepresentation {

    protected String type;
    protected String title;
    protected String titleKey;
    protected String descriptionKey;

    protected ReportDataElementRepresentation(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public void setTitleKey(String titleKey) {
        this.titleKey = titleKey;
    }

    public String getDescriptionKey() {
        return descriptionKey;
    }

    public void setDescriptionKey(String descriptionKey) {
        this.descriptionKey = descriptionKey;
    }
}
