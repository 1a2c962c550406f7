/*
 * Stand-in for Aspose.PDF's Paragraphs (a commercial library that no registry serves): the
 * paragraphs of a page in the order they are laid out.
 */
package com.aspose.pdf;

import java.util.ArrayList;
import java.util.List;

public class Paragraphs {

    List<BaseParagraph> paragraphs = new ArrayList<>();

    public void add(BaseParagraph paragraph) {
        paragraphs.add(paragraph);
    }
}
