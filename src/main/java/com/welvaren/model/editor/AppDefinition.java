package com.welvaren.model.editor;

import java.util.ArrayList;
import java.util.List;

/** An app's definition as imported: its theme and icon and the process models it holds, by model id. */
public class AppDefinition {

    protected String theme;
    protected String icon;
    protected List<Long> modelIds = new ArrayList<>();

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public List<Long> getModelIds() {
        return modelIds;
    }

    public void setModelIds(List<Long> modelIds) {
        this.modelIds = modelIds;
    }
}
