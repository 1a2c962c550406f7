/*
 * Plain mutable bean for one stencil item property. It holds identifying strings (id, name, type),
 * the current value and display hints (description, placeholder, label hiding, a reference to a
 * view), a removed flag and an optional custom property definition. Nothing is computed: every
 * getter returns its field as last set, and the two booleans default to false.
 */
package com.welvaren.model.editor.stencil;

/** A property of a stencil item as the editor shows it. */
public class StencilPropertyDefinition {

    private String id;

    private String name;

    private String type;

    /**
     * Kept as a string whatever the type field says; nothing here converts or checks it.
     */
    private String value;

    private String description;

    private String placeholder;

    private String refToView;

    private boolean hideLabel;

    /**
     * Defaults to false, so a new property counts as present until setRemoved(true) is called.
     */
    private boolean removed;

    /**
     * Stays null until set, so readers must allow for a property without a custom definition.
     */
    private CustomStencilPropertyDefinition customStencilProperty;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getRefToView() {
        return refToView;
    }

    public void setRefToView(String refToView) {
        this.refToView = refToView;
    }

    public boolean isHideLabel() {
        return hideLabel;
    }

    public void setHideLabel(boolean hideLabel) {
        this.hideLabel = hideLabel;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public CustomStencilPropertyDefinition getCustomStencilProperty() {
        return customStencilProperty;
    }

    public void setCustomStencilProperty(CustomStencilPropertyDefinition customStencilProperty) {
        this.customStencilProperty = customStencilProperty;
    }

}
