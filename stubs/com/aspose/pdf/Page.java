/*
 * Stand-in for Aspose.PDF's Page (a commercial library that no registry serves): a page whose
 * paragraphs flow onto further A4 sheets when they don't fit.
 */
package com.aspose.pdf;

public class Page {

    Paragraphs paragraphs = new Paragraphs();
    Resources resources = new Resources();

    public Paragraphs getParagraphs() {
        return paragraphs;
    }

    public Resources getResources() {
        return resources;
    }
}
