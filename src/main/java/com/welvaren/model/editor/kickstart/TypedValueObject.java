package com.welvaren.model.editor.kickstart;

/**
 * A test value for an endpoint check: the id of a URL placeholder or the name of a request
 * property or header, its type ("string", "boolean", "long", "integer", "double", "date") and its
 * value as text.
 */
public class TypedValueObject {

    protected String id;
    protected String name;
    protected String type;
    protected String value;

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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
