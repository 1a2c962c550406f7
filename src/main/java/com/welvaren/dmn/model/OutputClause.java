package com.welvaren.dmn.model;

/**
 * A column of a decision table that sets the output variable of the given name and type.
 */
public class OutputClause extends DmnElement {

    protected String label;
    protected String name;
    protected String typeRef;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypeRef() {
        return typeRef;
    }

    public void setTypeRef(String typeRef) {
        this.typeRef = typeRef;
    }
}
