/*
 * Plain bean for the run settings of a custom stencil item: a kind, target fields for a class
 * name, expression, delegate expression or script with its format, async and exclusive flags, a
 * background colour, and two lists. The execution listener and variable lists start empty and grow
 * through their add methods, which append in call order without duplicate checks.
 * BaseStencilItemDefinition holds one of these.
 */
package com.welvaren.model.editor.stencil;

import java.util.ArrayList;
import java.util.List;

/** The "custom" block of a stencil item: how the item runs. */
public class CustomStencilItemDefinition {

    /**
     * Free text; nothing in this class checks which target fields it requires or that only one of
     * them is set.
     */
    private String customType;

    private String className;

    private String expression;

    private String delegateExpression;

    private String scriptFormat;

    private String script;

    /**
     * Both flags are primitives and default to false.
     */
    private boolean asynchronous;

    private boolean exclusive;

    private String backgroundColor;

    /**
     * Both lists start empty so the add methods can append at once; after a setter sets one to
     * null, its add method throws a NullPointerException.
     */
    private List<CustomExecutionListenerDefinition> executionListeners = new ArrayList<>();

    private List<CustomVariableDefinition> variables = new ArrayList<>();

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

    public List<CustomExecutionListenerDefinition> getExecutionListeners() {
        return executionListeners;
    }

    public void setExecutionListeners(List<CustomExecutionListenerDefinition> executionListeners) {
        this.executionListeners = executionListeners;
    }

    public List<CustomVariableDefinition> getVariables() {
        return variables;
    }

    public void setVariables(List<CustomVariableDefinition> variables) {
        this.variables = variables;
    }

    /**
     * Appends in call order; the same listener added twice is listed twice.
     */
    public void addExecutionListener(CustomExecutionListenerDefinition executionListener) {
        executionListeners.add(executionListener);
    }

    /**
     * No check on the name, so two variables with one name can both be listed.
     */
    public void addVariable(CustomVariableDefinition variable) {
        variables.add(variable);
    }
}
