/*
 * Extends the base stencil item with a BPMN element type, a palette group, a removed flag and the
 * item's property definitions.
 */
package com.welvaren.model.editor.stencil;

import java.util.ArrayList;
import java.util.List;

public class BpmnStencilItemDefinition extends BaseStencilItemDefinition {

    private String type;

    private String group;

    /**
     * Primitive flag, false unless set.
     */
    private boolean removed;

    /**
     * Starts empty so an item without properties serializes with an empty list rather than null.
     */
    private List<StencilPropertyDefinition> stencilProperties = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public List<StencilPropertyDefinition> getStencilProperties() {
        return stencilProperties;
    }

    public void setStencilProperties(List<StencilPropertyDefinition> stencilProperties) {
        this.stencilProperties = stencilProperties;
    }

}
