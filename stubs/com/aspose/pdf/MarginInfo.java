/*
 * Stand-in for Aspose.PDF's MarginInfo (a commercial library that no registry serves): the
 * space around a paragraph or inside a table cell, in points.
 */
package com.aspose.pdf;

public class MarginInfo {

    double left;
    double bottom;
    double right;
    double top;

    public MarginInfo(double left, double bottom, double right, double top) {
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.top = top;
    }
}
