package com.welvaren.model.editor.form;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The place of a field in a form's grid: zero-based row and column, and the number of columns it
 * spans.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LayoutRepresentation {

    protected int row;
    protected Integer column;
    protected int colspan;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public Integer getColumn() {
        return column;
    }

    public void setColumn(Integer column) {
        this.column = column;
    }

    public int getColspan() {
        return colspan;
    }

    public void setColspan(int colspan) {
        this.colspan = colspan;
    }
}
