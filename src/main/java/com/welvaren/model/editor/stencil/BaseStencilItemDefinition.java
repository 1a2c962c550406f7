/*
 * Plain bean with the fields shared by stencil palette items: id, name, description, an icon given
 * as text and an optional numeric icon id. BpmnStencilItemDefinition and FormStencilItemDefinition
 * extend it. customStencilItem starts null and is filled only through its setter.
 */
package com.welvaren.model.editor.stencil;

/** An item of a stencil set; custom items carry a custom definition. */
public class BaseStencilItemDefinition {

    private String id;

    private String name;

    private String description;

    /**
     * icon is text and customIconId a number; nothing here decides which one applies when both are
     * set.
     */
    private String icon;

    private Long customIconId;

    private CustomStencilItemDefinition customStencilItem;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Long getCustomIconId() {
        return customIconId;
    }

    public void setCustomIconId(Long customIconId) {
        this.customIconId = customIconId;
    }

    public CustomStencilItemDefinition getCustomStencilItem() {
        return customStencilItem;
    }

    public void setCustomStencilItem(CustomStencilItemDefinition customStencilItem) {
        this.customStencilItem = customStencilItem;
    }

}
