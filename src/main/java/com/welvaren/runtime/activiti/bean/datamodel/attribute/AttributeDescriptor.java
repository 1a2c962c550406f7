package com.welvaren.runtime.activiti.bean.datamodel.attribute;

/**
 * Object wrapping basic information about a data model attribute.
 *
 */
public class AttributeDescriptor {

    private AttributeType type;
    private String accessKey; // name used to extract the actual data model entity attribute value
    private String name; // the name of the attribute used to compute the value
    private String valuePath; // the json path to use for accessing data. Used for accessing json entity information.

    /**
     * Takes name, valuePath, accessKey in that order, unlike the three-argument form's name,
     * accessKey. All are strings, so swapping them still compiles.
     */
    public AttributeDescriptor(String name, String valuePath, String accessKey, AttributeType type) {
        this(name, type);
        this.accessKey = accessKey;
        this.valuePath = valuePath;
    }

    public AttributeDescriptor(String name, String accessKey, AttributeType type) {
        this(name, type);
        this.accessKey = accessKey;
    }

    /**
     * accessKey and valuePath stay null; the builder uses this form for UNKNOWN mappings.
     */
    public AttributeDescriptor(String name, AttributeType type) {
        this.name = name;
        this.type = type;
    }

    public AttributeType getType() {
        return type;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getName() {
        return name;
    }

    public String getValuePath() {
        return valuePath;
    }
}
