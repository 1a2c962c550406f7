package com.welvaren.model.idm;

import com.welvaren.model.common.AbstractRepresentation;

/**
 * Id and name of a data source, for choosing one.
 */
public class BasicDataSourceRepresentation extends AbstractRepresentation {

    protected Long id;
    protected String name;

    public BasicDataSourceRepresentation(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
