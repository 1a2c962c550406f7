package com.welvaren.model.idm;

/**
 * A request header (name and value) that an endpoint configuration sends.
 */
public class EndpointRequestHeaderRepresentation {

    protected String name;
    protected String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
