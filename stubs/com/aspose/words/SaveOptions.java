/*
 * Stand-in for Aspose.Words' SaveOptions (a commercial library that no registry serves): the
 * format to write a document in.
 */
package com.aspose.words;

public class SaveOptions {

    int saveFormat;

    private SaveOptions(int saveFormat) {
        this.saveFormat = saveFormat;
    }

    public static SaveOptions createSaveOptions(int saveFormat) {
        return new SaveOptions(saveFormat);
    }
}
