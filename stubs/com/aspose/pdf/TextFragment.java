/*
 * Stand-in for Aspose.PDF's TextFragment (a commercial library that no registry serves): a
 * paragraph of text, wrapped to the page width when the document is saved.
 */
package com.aspose.pdf;

public class TextFragment extends BaseParagraph {

    String text;
    TextState textState = new TextState();

    public TextFragment(String text) {
        this.text = text;
    }

    public TextState getTextState() {
        return textState;
    }
}
