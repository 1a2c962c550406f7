/*
 * Stand-in for Aspose.Words' Document (a commercial library that no registry serves): a .docx
 * document held by Apache POI XWPF. It appends other documents and saves as .docx, or as PDF
 * through the Aspose.PDF stand-in (text, tables, pictures and page breaks, without styles).
 * The binary .doc format is not supported.
 */
package com.aspose.words;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.xml.namespace.QName;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

import com.aspose.pdf.Page;
import com.aspose.pdf.TextFragment;

/**
 * This stub's PDF is built from the body elements alone, so headers and footers never reach it,
 * unlike Aspose.Words, which renders them on every page; their tags are still filled by
 * replaceText.
 */
public class Document {

    private static final QName EMBED = new QName("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "embed");

    XWPFDocument xwpf;
    MailMerge mailMerge = new MailMerge();

    public Document(InputStream inputStream) throws Exception {
        this(inputStream, new LoadOptions());
    }

    public Document(InputStream inputStream, LoadOptions loadOptions) throws Exception {
        if (inputStream == null) {
            throw new IllegalArgumentException("No document stream given");
        }
        if (loadOptions.loadFormat != LoadFormat.DOCX) {
            throw new UnsupportedOperationException("Only .docx documents can be loaded");
        }
        xwpf = new XWPFDocument(inputStream);
    }

    public MailMerge getMailMerge() {
        return mailMerge;
    }

    /**
     * Appends the body of the other document (paragraphs and tables, with their pictures) at the
     * end of this one.
     */
    public void appendDocument(Document source, int importFormatMode) throws Exception {
        // importFormatMode is ignored here, and only the source's body is copied, so its headers,
        // footers and section settings are dropped, whereas Aspose.Words appends the source's
        // sections and uses the mode to resolve styles.
        for (IBodyElement element : source.xwpf.getBodyElements()) {
            if (element instanceof XWPFParagraph) {
                XmlObject copy = ((XWPFParagraph) element).getCTP().copy();
                copyPictures(copy, source);
                xwpf.getDocument().getBody().addNewP().set(copy);
            } else if (element instanceof XWPFTable) {
                XmlObject copy = ((XWPFTable) element).getCTTbl().copy();
                copyPictures(copy, source);
                xwpf.getDocument().getBody().addNewTbl().set(copy);
            }
        }
        // read back, so that the POI model sees the appended XML
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        xwpf.write(buffer);
        xwpf = new XWPFDocument(new ByteArrayInputStream(buffer.toByteArray()));
    }

    private void copyPictures(XmlObject copy, Document source) throws Exception {
        XmlObject[] blips = copy.selectPath("declare namespace a='http://schemas.openxmlformats.org/drawingml/2006/main' .//a:blip");
        for (XmlObject blip : blips) {
            try (XmlCursor cursor = blip.newCursor()) {
                String id = cursor.getAttributeText(EMBED);
                POIXMLDocumentPart part = id != null ? source.xwpf.getRelationById(id) : null;
                if (part instanceof XWPFPictureData) {
                    XWPFPictureData picture = (XWPFPictureData) part;
                    cursor.setAttributeText(EMBED, xwpf.addPictureData(picture.getData(), picture.getPictureTypeEnum()));
                }
            }
        }
    }

    public void save(OutputStream outputStream, SaveOptions saveOptions) throws Exception {
        save(outputStream, saveOptions.saveFormat);
    }

    public void save(OutputStream outputStream, int saveFormat) throws Exception {
        // Any format but DOCX and PDF throws in this stub, SaveFormat.DOC included, while
        // Aspose.Words writes both of those and many more.
        if (saveFormat == SaveFormat.DOCX) {
            xwpf.write(outputStream);
        } else if (saveFormat == SaveFormat.PDF) {
            toPdf().save(outputStream);
        } else {
            throw new UnsupportedOperationException("Unsupported save format " + saveFormat);
        }
    }

    /**
     * Hands the text of every paragraph (body, tables, headers and footers) that contains a tag to
     * the filler and puts the result back into the paragraph's first run.
     */
    void replaceText(UnaryOperator<String> filler) {
        List<XWPFParagraph> paragraphs = new ArrayList<>();
        collectParagraphs(xwpf.getBodyElements(), paragraphs);
        for (XWPFHeaderFooter headerFooter : xwpf.getHeaderList()) {
            collectParagraphs(headerFooter.getBodyElements(), paragraphs);
        }
        for (XWPFHeaderFooter headerFooter : xwpf.getFooterList()) {
            collectParagraphs(headerFooter.getBodyElements(), paragraphs);
        }
        for (XWPFParagraph paragraph : paragraphs) {
            String text = paragraph.getText();
            if (!text.contains("<<") || paragraph.getRuns().isEmpty()) {
                continue;
            }
            // Folding a tagged paragraph into its first run drops the formatting of every later
            // run, while Aspose.Words keeps the text around the tags as it was formatted.
            for (int i = paragraph.getRuns().size() - 1; i > 0; i--) {
                paragraph.removeRun(i);
            }
            XWPFRun run = paragraph.getRuns().get(0);
            while (run.getCTR().sizeOfTArray() > 0) {
                run.getCTR().removeT(0);
            }
            run.setText(filler.apply(text));
        }
    }

    private void collectParagraphs(List<IBodyElement> elements, List<XWPFParagraph> paragraphs) {
        for (IBodyElement element : elements) {
            if (element instanceof XWPFParagraph) {
                paragraphs.add((XWPFParagraph) element);
            } else if (element instanceof XWPFTable) {
                for (XWPFTableRow row : ((XWPFTable) element).getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        collectParagraphs(cell.getBodyElements(), paragraphs);
                    }
                }
            }
        }
    }

    private com.aspose.pdf.Document toPdf() {
        com.aspose.pdf.Document pdf = new com.aspose.pdf.Document();
        Page page = pdf.getPages().add();
        for (IBodyElement element : xwpf.getBodyElements()) {
            if (element instanceof XWPFParagraph) {
                XWPFParagraph paragraph = (XWPFParagraph) element;
                if (paragraph.isPageBreak()) {
                    page = pdf.getPages().add();
                }
                addParagraph(page, paragraph);
            } else if (element instanceof XWPFTable) {
                addTable(page, (XWPFTable) element);
            }
        }
        return pdf;
    }

    private void addParagraph(Page page, XWPFParagraph paragraph) {
        for (XWPFRun run : paragraph.getRuns()) {
            for (XWPFPicture picture : run.getEmbeddedPictures()) {
                if (picture.getPictureData() != null) {
                    com.aspose.pdf.Image image = new com.aspose.pdf.Image();
                    image.setImageStream(new ByteArrayInputStream(picture.getPictureData().getData()));
                    if (picture.getWidth() > 0) {
                        image.setFixWidth(picture.getWidth());
                    }
                    page.getParagraphs().add(image);
                }
            }
        }
        TextFragment fragment = new TextFragment(paragraph.getText());
        if (!paragraph.getRuns().isEmpty()) {
            XWPFRun first = paragraph.getRuns().get(0);
            if (first.getFontSizeAsDouble() != null) {
                fragment.getTextState().setFontSize(first.getFontSizeAsDouble().floatValue());
            }
            if (first.isBold()) {
                fragment.getTextState().setFontStyle(1);
            }
        }
        page.getParagraphs().add(fragment);
    }

    private void addTable(Page page, XWPFTable table) {
        com.aspose.pdf.Table pdfTable = new com.aspose.pdf.Table();
        int columns = 1;
        for (XWPFTableRow row : table.getRows()) {
            columns = Math.max(columns, row.getTableCells().size());
        }
        StringBuilder widths = new StringBuilder();
        for (int i = 0; i < columns; i++) {
            // The source table's widths are not read: 450 points are split evenly, so 4 columns
            // give "112 112 112 112", and every row gets the same border, unlike Aspose.Words,
            // which keeps the table's own widths and borders.
            widths.append(i > 0 ? " " : "").append(450 / columns);
        }
        pdfTable.setColumnWidths(widths.toString());
        pdfTable.setDefaultCellPadding(new com.aspose.pdf.MarginInfo(3, 3, 3, 3));
        for (XWPFTableRow row : table.getRows()) {
            com.aspose.pdf.Row pdfRow = pdfTable.getRows().add();
            pdfRow.setBorder(new com.aspose.pdf.BorderInfo(15));
            for (XWPFTableCell cell : row.getTableCells()) {
                pdfRow.getCells().add(cell.getText());
            }
        }
        page.getParagraphs().add(pdfTable);
    }
}
