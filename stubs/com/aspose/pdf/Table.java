/*
 * Stand-in for Aspose.PDF's Table (a commercial library that no registry serves): a table
 * paragraph with column widths in points separated by spaces, e.g. "150 150 150".
 */
package com.aspose.pdf;

public class Table extends BaseParagraph {

    Rows rows = new Rows();
    String columnWidths;
    MarginInfo defaultCellPadding;

    public void setColumnWidths(String columnWidths) {
        this.columnWidths = columnWidths;
    }

    public void setDefaultCellPadding(MarginInfo defaultCellPadding) {
        this.defaultCellPadding = defaultCellPadding;
    }

    public Rows getRows() {
        return rows;
    }
}
