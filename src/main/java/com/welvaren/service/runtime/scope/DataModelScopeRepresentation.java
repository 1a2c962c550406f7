/*
 * Holds the id, name and parsed definition of a deployed data model. There are no setters, so the
 * three values are fixed when the object is built, though code in the package or in subclasses can
 * still reach the protected fields.
 */
package com.welvaren.service.runtime.scope;

import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;

/**
 * A deployed data model in a runtime process scope, with its parsed definition.
 */
public class DataModelScopeRepresentation {

    protected Long id;
    protected String name;
    protected DataModelDefinitionRepresentation dataModelDefinition;

    /**
     * None of the arguments is checked, so any of them may be null.
     */
    public DataModelScopeRepresentation(Long id, String name, DataModelDefinitionRepresentation dataModelDefinition) {
        this.id = id;
        this.name = name;
        this.dataModelDefinition = dataModelDefinition;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DataModelDefinitionRepresentation getDataModelDefinition() {
        return dataModelDefinition;
    }
}
