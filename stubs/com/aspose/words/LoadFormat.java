/*
 * Stand-in for Aspose.Words' LoadFormat (a commercial library that no registry serves): the format
 * a document is read in.
 */
package com.aspose.words;

public final class LoadFormat {

    public static final int DOC = 10;
    public static final int DOCX = 20;

    private LoadFormat() {
    }
}
