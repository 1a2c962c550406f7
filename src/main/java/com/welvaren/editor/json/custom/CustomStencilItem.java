/*
 * Carries a custom task's settings as a mutable bean. Text settings stay null and both flags stay
 * false until set. The listener and property lists start empty, so callers can add to them without
 * setting them first. The getters return the stored lists themselves, so changes made through them
 * change the item.
 */
package com.welvaren.editor.json.custom;

import java.util.ArrayList;
import java.util.List;

/** A custom task of a BPMN stencil set, as the JSON converter turns it into a service or script task. */
public class CustomStencilItem {

    private String id;

    private String customType;

    private String className;

    private String expression;

    private String delegateExpression;

    private String scriptFormat;

    private String script;

    /**
     * This flag and exclusive are primitives, so an item whose flags were never set reads as
     * false, and unset cannot be told apart from false.
     */
    private boolean asynchronous;

    private boolean exclusive;

    private String backgroundColor;

    /**
     * Boxed, so null means no icon id was set.
     */
    private Long iconId;

    /**
     * Starts as an empty list that addExecutionListener appends to.
     */
    private List<CustomExecutionListener> executionListeners = new ArrayList<>();

    /**
     * Starts empty, and only the setter replaces it, since no add method exists for properties.
     */
    private List<CustomStencilProperty> stencilProperties = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCustomType() {
        return customType;
    }

    public void setCustomType(String customType) {
        this.customType = customType;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getDelegateExpression() {
        return delegateExpression;
    }

    public void setDelegateExpression(String delegateExpression) {
        this.delegateExpression = delegateExpression;
    }

    public String getScriptFormat() {
        return scriptFormat;
    }

    public void setScriptFormat(String scriptFormat) {
        this.scriptFormat = scriptFormat;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public boolean isAsynchronous() {
        return asynchronous;
    }

    public void setAsynchronous(boolean asynchronous) {
        this.asynchronous = asynchronous;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Long getIconId() {
        return iconId;
    }

    public void setIconId(Long iconId) {
        this.iconId = iconId;
    }

    public List<CustomExecutionListener> getExecutionListeners() {
        return executionListeners;
    }

    /**
     * Replaces the list reference itself, and later addExecutionListener calls append to this
     * list, so it must be non-null and modifiable for them to succeed.
     */
    public void setExecutionListeners(List<CustomExecutionListener> executionListeners) {
        this.executionListeners = executionListeners;
    }

    public List<CustomStencilProperty> getStencilProperties() {
        return stencilProperties;
    }

    public void setStencilProperties(List<CustomStencilProperty> stencilProperties) {
        this.stencilProperties = stencilProperties;
    }

    /**
     * Appends in call order and keeps duplicates, since the backing store is a list.
     */
    public void addExecutionListener(CustomExecutionListener executionListener) {
        executionListeners.add(executionListener);
    }
}
