/*
 * Holds one listener as four strings that setters fill one at a time. All stay null until set, and
 * nothing here ties them together, so a listener can carry a class name, an expression and a
 * delegate expression at the same time.
 */
package com.welvaren.editor.json.custom;

/** An execution listener a custom stencil item puts on its task. */
public class CustomExecutionListener {

    /**
     * Stored as plain text and not checked against any set of event names.
     */
    private String event;

    private String className;

    private String expression;

    private String delegateExpression;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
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

}
