/*
 * Stand-in for Aspose.Words' SaveFormat (a commercial library that no registry serves): the format
 * a document is written in.
 */
package com.aspose.words;

public final class SaveFormat {

    public static final int DOC = 10;
    public static final int DOCX = 20;
    public static final int PDF = 40;

    private SaveFormat() {
    }
}
