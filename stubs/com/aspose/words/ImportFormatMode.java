/*
 * Stand-in for Aspose.Words' ImportFormatMode (a commercial library that no registry serves): how
 * an appended document keeps its formatting.
 */
package com.aspose.words;

public final class ImportFormatMode {

    public static final int KEEP_SOURCE_FORMATTING = 1;

    private ImportFormatMode() {
    }
}
