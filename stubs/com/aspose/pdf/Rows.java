/*
 * Stand-in for Aspose.PDF's Rows (a commercial library that no registry serves): the rows of a
 * table, top to bottom.
 */
package com.aspose.pdf;

import java.util.ArrayList;
import java.util.List;

public class Rows {

    List<Row> rows = new ArrayList<>();

    public Row add() {
        Row row = new Row();
        rows.add(row);
        return row;
    }
}
