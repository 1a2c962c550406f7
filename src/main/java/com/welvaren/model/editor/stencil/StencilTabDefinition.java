/*
 * Groups stencil properties under a tab with an id and a name. The property list keeps the order
 * in which addStencilProperty or the setter put items in.
 */
package com.welvaren.model.editor.stencil;

import java.util.ArrayList;
import java.util.List;

public class StencilTabDefinition {

    private String id;

    private String name;

    /**
     * Starts empty, so addStencilProperty works at once. After setStencilProperties the field is
     * the caller's list, which later adds then change.
     */
    private List<StencilPropertyDefinition> stencilProperties = new ArrayList<>();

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

    public List<StencilPropertyDefinition> getStencilProperties() {
        return stencilProperties;
    }

    public void setStencilProperties(List<StencilPropertyDefinition> stencilProperties) {
        this.stencilProperties = stencilProperties;
    }

    public void addStencilProperty(StencilPropertyDefinition property) {
        stencilProperties.add(property);
    }
}
