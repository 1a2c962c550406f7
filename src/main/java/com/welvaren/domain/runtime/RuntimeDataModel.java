package com.welvaren.domain.runtime;

/**
 * A data model as processes read it at run time: its id, name and definition JSON.
 */
public class RuntimeDataModel {

    private Long id;
    private String name;
    private String definition;

    public RuntimeDataModel(Long id, String name, String definition) {
        this.id = id;
        this.name = name;
        this.definition = definition;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDefinition() {
        return definition;
    }
}
