/*
 * Extends the base stencil item with what a step item needs: a group, a template string, two
 * display flags and an ordered list of tabs, each holding its own properties. Tabs are appended
 * through addTab or replaced as a whole through setTabs.
 */
package com.welvaren.model.editor.stencil;

import java.util.ArrayList;
import java.util.List;

public class StepStencilItemDefinition extends BaseStencilItemDefinition {

    private String group;

    private String template;

    /**
     * Defaults to false like alwaysExpanded, so a new item is neither a container nor always
     * expanded until set.
     */
    private boolean container;

    private boolean alwaysExpanded;

    /**
     * Starts empty. After setTabs the field is the caller's list, so addTab then appends to it.
     */
    private List<StencilTabDefinition> tabs = new ArrayList<>();

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public boolean isContainer() {
        return container;
    }

    public void setContainer(boolean container) {
        this.container = container;
    }

    public boolean isAlwaysExpanded() {
        return alwaysExpanded;
    }

    public void setAlwaysExpanded(boolean alwaysExpanded) {
        this.alwaysExpanded = alwaysExpanded;
    }

    public List<StencilTabDefinition> getTabs() {
        return tabs;
    }

    public void setTabs(List<StencilTabDefinition> tabs) {
        this.tabs = tabs;
    }

    public void addTab(StencilTabDefinition tab) {
        tabs.add(tab);
    }
}
