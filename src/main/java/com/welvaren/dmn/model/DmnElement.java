package com.welvaren.dmn.model;

/**
 * An element of a DMN model, identified by its XML id.
 */
public abstract class DmnElement {

    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
