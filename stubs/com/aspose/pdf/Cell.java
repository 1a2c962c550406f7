/*
 * Stand-in for Aspose.PDF's Cell (a commercial library that no registry serves): a table cell
 * holding one text. The text always wraps to the column width.
 */
package com.aspose.pdf;

public class Cell {

    String text;
    TextState textState;

    Cell(String text, TextState textState) {
        this.text = text;
        this.textState = textState;
    }

    public void setWordWrapped(boolean wordWrapped) {
        // text in a cell of this stand-in always wraps
    }
}
