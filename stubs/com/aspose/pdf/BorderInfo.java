/*
 * Stand-in for Aspose.PDF's BorderInfo (a commercial library that no registry serves): which sides
 * get a border line, as flags (1 left, 2 top, 4 right, 8 bottom).
 */
package com.aspose.pdf;

public class BorderInfo {

    int borderSide;

    public BorderInfo(int borderSide) {
        this.borderSide = borderSide;
    }
}
