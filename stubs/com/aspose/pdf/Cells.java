/*
 * Stand-in for Aspose.PDF's Cells (a commercial library that no registry serves): the cells of a
 * row, left to right.
 */
package com.aspose.pdf;

import java.util.ArrayList;
import java.util.List;

public class Cells {

    List<Cell> cells = new ArrayList<>();

    public Cell add(String text) {
        return add(text, new TextState());
    }

    public Cell add(String text, TextState textState) {
        Cell cell = new Cell(text, textState);
        cells.add(cell);
        return cell;
    }
}
