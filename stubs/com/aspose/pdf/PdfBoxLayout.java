/*
 * Part of the Aspose.PDF stand-in (a commercial library that no registry serves): lays the
 * paragraphs of each page out from top to bottom on A4 sheets with Apache PDFBox, wrapping text
 * and starting a new sheet when the next line does not fit.
 */
package com.aspose.pdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

class PdfBoxLayout {

    private static final float PAGE_MARGIN = 72;
    private static final float LINE_SPACING = 1.2f;

    private final PDDocument document;
    private PDPageContentStream stream;
    private float y;

    PdfBoxLayout(PDDocument document) {
        this.document = document;
    }

    void drawPage(Page page) throws IOException {
        newSheet();
        for (BaseParagraph paragraph : page.paragraphs.paragraphs) {
            MarginInfo margin = paragraph.margin != null ? paragraph.margin : new MarginInfo(0, 0, 0, 0);
            y -= margin.top;
            float left = PAGE_MARGIN + (float) margin.left;
            float width = contentWidth() - (float) margin.left - (float) margin.right;
            if (paragraph instanceof TextFragment) {
                drawText((TextFragment) paragraph, left, width);
            } else if (paragraph instanceof Image) {
                drawImage((Image) paragraph, left, width);
            } else if (paragraph instanceof Table) {
                drawTable((Table) paragraph, left);
            }
            y -= margin.bottom;
        }
    }

    void finish() throws IOException {
        if (stream != null) {
            stream.close();
            stream = null;
        }
    }

    private void drawText(TextFragment fragment, float left, float width) throws IOException {
        PDFont font = font(fragment.textState);
        float size = fragment.textState.fontSize;
        List<String> lines = wrap(fragment.text, font, size, width);
        if (lines.isEmpty()) {
            // an empty fragment still takes one line of height
            ensureSpace(size * LINE_SPACING);
            y -= size * LINE_SPACING;
        }
        for (String line : lines) {
            ensureSpace(size * LINE_SPACING);
            y -= size * LINE_SPACING;
            showText(line, font, size, left, y + size * (LINE_SPACING - 1));
        }
    }

    private void drawImage(Image image, float left, float width) throws IOException {
        if (image.data == null) {
            return;
        }
        PDImageXObject xObject = PDImageXObject.createFromByteArray(document, image.data, null);
        float w = image.fixWidth > 0 ? (float) image.fixWidth : xObject.getWidth();
        float h = image.fixHeight > 0 ? (float) image.fixHeight : xObject.getHeight() * w / xObject.getWidth();
        if (w > width) {
            h = h * width / w;
            w = width;
        }
        float maxHeight = PDRectangle.A4.getHeight() - 2 * PAGE_MARGIN;
        if (h > maxHeight) {
            w = w * maxHeight / h;
            h = maxHeight;
        }
        ensureSpace(h);
        y -= h;
        stream.drawImage(xObject, left, y, w, h);
    }

    private void drawTable(Table table, float left) throws IOException {
        List<Float> widths = new ArrayList<>();
        if (table.columnWidths != null) {
            for (String width : table.columnWidths.trim().split("\\s+")) {
                if (!width.isEmpty()) {
                    widths.add(Float.valueOf(width));
                }
            }
        }
        MarginInfo padding = table.defaultCellPadding != null ? table.defaultCellPadding : new MarginInfo(0, 0, 0, 0);
        for (Row row : table.rows.rows) {
            int columns = row.cells.cells.size();
            List<List<String>> cellLines = new ArrayList<>();
            float rowHeight = 0;
            float tableWidth = 0;
            for (int i = 0; i < columns; i++) {
                Cell cell = row.cells.cells.get(i);
                float columnWidth = columnWidth(widths, i, columns);
                tableWidth += columnWidth;
                float textWidth = columnWidth - (float) padding.left - (float) padding.right;
                List<String> lines = wrap(cell.text, font(cell.textState), cell.textState.fontSize, textWidth);
                cellLines.add(lines);
                float height = Math.max(1, lines.size()) * cell.textState.fontSize * LINE_SPACING + (float) (padding.top + padding.bottom);
                rowHeight = Math.max(rowHeight, height);
            }
            if (columns == 0) {
                // a row without cells still shows its border over the table width
                for (int i = 0; i < widths.size(); i++) {
                    tableWidth += widths.get(i);
                }
                rowHeight = (float) (padding.top + padding.bottom);
            }
            ensureSpace(rowHeight);
            float top = y;
            float x = left;
            for (int i = 0; i < columns; i++) {
                Cell cell = row.cells.cells.get(i);
                float lineY = top - (float) padding.top;
                for (String line : cellLines.get(i)) {
                    lineY -= cell.textState.fontSize * LINE_SPACING;
                    showText(line, font(cell.textState), cell.textState.fontSize, x + (float) padding.left,
                            lineY + cell.textState.fontSize * (LINE_SPACING - 1));
                }
                x += columnWidth(widths, i, columns);
            }
            if (row.border != null) {
                drawBorder(row.border.borderSide, left, top - rowHeight, tableWidth, rowHeight);
            }
            y = top - rowHeight;
        }
    }

    private float columnWidth(List<Float> widths, int index, int columns) {
        if (index < widths.size()) {
            return widths.get(index);
        }
        return contentWidth() / Math.max(1, columns);
    }

    private void drawBorder(int sides, float x, float bottom, float width, float height) throws IOException {
        stream.setLineWidth(0.5f);
        if ((sides & 1) != 0) {
            line(x, bottom, x, bottom + height);
        }
        if ((sides & 2) != 0) {
            line(x, bottom + height, x + width, bottom + height);
        }
        if ((sides & 4) != 0) {
            line(x + width, bottom, x + width, bottom + height);
        }
        if ((sides & 8) != 0) {
            line(x, bottom, x + width, bottom);
        }
    }

    private void line(float x1, float y1, float x2, float y2) throws IOException {
        stream.moveTo(x1, y1);
        stream.lineTo(x2, y2);
        stream.stroke();
    }

    private void showText(String text, PDFont font, float size, float x, float baseline) throws IOException {
        if (text.isEmpty()) {
            return;
        }
        stream.beginText();
        stream.setFont(font, size);
        stream.newLineAtOffset(x, baseline);
        stream.showText(text);
        stream.endText();
    }

    /**
     * Splits the text into lines that fit the width: at line breaks, then between words, and
     * inside a word that is wider than a whole line.
     */
    private List<String> wrap(String text, PDFont font, float size, float width) throws IOException {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return lines;
        }
        for (String paragraph : text.split("\r\n|\r|\n", -1)) {
            String line = "";
            for (String word : encodable(font, paragraph).split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (width(font, size, candidate) <= width) {
                    line = candidate;
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(line);
                }
                line = word;
                while (line.length() > 1 && width(font, size, line) > width) {
                    int end = line.length() - 1;
                    while (end > 1 && width(font, size, line.substring(0, end)) > width) {
                        end--;
                    }
                    lines.add(line.substring(0, end));
                    line = line.substring(end);
                }
            }
            lines.add(line);
        }
        return lines;
    }

    private float width(PDFont font, float size, String text) throws IOException {
        return font.getStringWidth(text) / 1000 * size;
    }

    /**
     * The standard fonts cover WinAnsi only: tabs become spaces and other characters they cannot
     * show become '?'.
     */
    private String encodable(PDFont font, String text) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\t') {
                result.append(' ');
                continue;
            }
            try {
                font.encode(String.valueOf(c));
                result.append(c);
            } catch (Exception e) {
                result.append('?');
            }
        }
        return result.toString();
    }

    private PDFont font(TextState textState) {
        // Only bit 1 of the style picks the font: a style with that bit set gives Helvetica-Bold
        // and any other value gives plain Helvetica, so italic (2) is ignored in this stub, unlike
        // Aspose.PDF, whose FontStyles renders italic as well as bold.
        return (textState.fontStyle & 1) != 0 ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA;
    }

    private float contentWidth() {
        return PDRectangle.A4.getWidth() - 2 * PAGE_MARGIN;
    }

    private void ensureSpace(float height) throws IOException {
        if (y - height < PAGE_MARGIN && y < PDRectangle.A4.getHeight() - PAGE_MARGIN) {
            newSheet();
        }
    }

    private void newSheet() throws IOException {
        finish();
        PDPage pdPage = new PDPage(PDRectangle.A4);
        document.addPage(pdPage);
        stream = new PDPageContentStream(document, pdPage);
        y = PDRectangle.A4.getHeight() - PAGE_MARGIN;
    }
}
