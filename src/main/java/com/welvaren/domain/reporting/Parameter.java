package com.welvaren.domain.reporting;

/**
 * One input of a report's parameter form: its id, label (or label key), the kind of input and the
 * current value.
 */
public class Parameter {

    public enum Status {
        ALL, ACTIVE, COMPLETE
    }

    protected String id;
    protected String name;
    protected String nameKey;
    protected String type;
    protected Object value;
    protected String dependsOn;

    public Parameter(String id, String name, String nameKey, String type, Object value) {
        this.id = id;
        this.name = name;
        this.nameKey = nameKey;
        this.type = type;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNameKey() {
        return nameKey;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The id of the parameter whose value this one's choices depend on.
     */
    public String getDependsOn() {
        return dependsOn;
    }

    public void setDependsOn(String dependsOn) {
        this.dependsOn = dependsOn;
    }
}
