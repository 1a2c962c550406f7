package com.welvaren.dmn.model;

/**
 * An expression of a decision table, held as the text of its &lt;text&gt; child.
 */
public abstract class Expression extends DmnElement {

    protected String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
