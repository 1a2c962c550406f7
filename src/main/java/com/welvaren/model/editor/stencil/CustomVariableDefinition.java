package com.welvaren.model.editor.stencil;

/** A variable a custom stencil item sets, so it is in scope after the item. */
public class CustomVariableDefinition {

    private String name;

    private String type;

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

}
