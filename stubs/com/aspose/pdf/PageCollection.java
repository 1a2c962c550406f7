/*
 * Stand-in for Aspose.PDF's PageCollection (a commercial library that no registry serves): the
 * pages of a document.
 */
package com.aspose.pdf;

import java.util.ArrayList;
import java.util.List;

public class PageCollection {

    List<Page> pages = new ArrayList<>();

    public Page add() {
        Page page = new Page();
        pages.add(page);
        return page;
    }
}
