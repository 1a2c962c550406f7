/*
 * Stand-in for Aspose.PDF's Row (a commercial library that no registry serves): a table row with
 * its cells and an optional border.
 */
package com.aspose.pdf;

public class Row {

    Cells cells = new Cells();
    BorderInfo border;

    public Cells getCells() {
        return cells;
    }

    public void setBorder(BorderInfo border) {
        this.border = border;
    }
}
