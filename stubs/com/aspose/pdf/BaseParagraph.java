/*
 * Stand-in for Aspose.PDF's BaseParagraph (a commercial library that no registry serves): an item
 * laid out from top to bottom on a page, with a margin around it.
 */
package com.aspose.pdf;

public abstract class BaseParagraph {

    MarginInfo margin;

    public void setMargin(MarginInfo margin) {
        this.margin = margin;
    }
}
