/*
 * Stand-in for Aspose.Words' LoadOptions (a commercial library that no registry serves): the
 * format to read a document in.
 */
package com.aspose.words;

public class LoadOptions {

    int loadFormat = LoadFormat.DOCX;

    public void setLoadFormat(int loadFormat) {
        this.loadFormat = loadFormat;
    }
}
