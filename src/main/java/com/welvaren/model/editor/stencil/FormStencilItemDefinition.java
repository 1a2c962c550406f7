/*
 * Extends the base stencil item with what a form field palette entry needs: flags for custom
 * fields and palette hiding, the runtime and builder templates, controller code, a default field
 * value with its value type, a width, and lists of script files and property tabs. The two lists
 * start empty and grow through addScriptFile and addTab in call order.
 */
package com.welvaren.model.editor.stencil;

import java.util.ArrayList;
import java.util.List;

public class FormStencilItemDefinition extends BaseStencilItemDefinition {

    /**
     * Primitive flags default to false.
     */
    private boolean customFormField;

    private boolean hideFromPalette;

    private String template;

    private String formBuilderTemplate;

    private String componentControllerCode;

    private String fieldValue;

    private String valueType;

    /**
     * Boxed Integer, so null can mean no width was given, unlike the flags, which cannot be null.
     */
    private Integer width;

    /**
     * Both lists start empty so addScriptFile and addTab work at once; each append keeps call
     * order and allows duplicates.
     */
    private List<ScriptFileDefinition> scriptFiles = new ArrayList<>();

    private List<StencilTabDefinition> tabs = new ArrayList<>();

    public boolean isCustomFormField() {
        return customFormField;
    }

    public void setCustomFormField(boolean customFormField) {
        this.customFormField = customFormField;
    }

    public boolean isHideFromPalette() {
        return hideFromPalette;
    }

    public void setHideFromPalette(boolean hideFromPalette) {
        this.hideFromPalette = hideFromPalette;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getFormBuilderTemplate() {
        return formBuilderTemplate;
    }

    public void setFormBuilderTemplate(String formBuilderTemplate) {
        this.formBuilderTemplate = formBuilderTemplate;
    }

    public String getComponentControllerCode() {
        return componentControllerCode;
    }

    public void setComponentControllerCode(String componentControllerCode) {
        this.componentControllerCode = componentControllerCode;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public List<ScriptFileDefinition> getScriptFiles() {
        return scriptFiles;
    }

    public void setScriptFiles(List<ScriptFileDefinition> scriptFiles) {
        this.scriptFiles = scriptFiles;
    }

    public List<StencilTabDefinition> getTabs() {
        return tabs;
    }

    public void setTabs(List<StencilTabDefinition> tabs) {
        this.tabs = tabs;
    }

    public void addScriptFile(ScriptFileDefinition scriptFile) {
        scriptFiles.add(scriptFile);
    }

    public void addTab(StencilTabDefinition tab) {
        tabs.add(tab);
    }
}
