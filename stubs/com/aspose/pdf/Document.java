/*
 * Stand-in for Aspose.PDF's Document (a commercial library that no registry serves): collects
 * pages of paragraphs and, on save, draws them with Apache PDFBox.
 */
package com.aspose.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDDocument;

public class Document {

    PageCollection pages = new PageCollection();

    public PageCollection getPages() {
        return pages;
    }

    public void save(OutputStream outputStream) {
        try (PDDocument pdDocument = new PDDocument()) {
            PdfBoxLayout layout = new PdfBoxLayout(pdDocument);
            for (Page page : pages.pages) {
                layout.drawPage(page);
            }
            layout.finish();
            pdDocument.save(outputStream);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write PDF", e);
        }
    }
}
