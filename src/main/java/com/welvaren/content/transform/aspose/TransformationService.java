/*
 * transformContent does all the work: it checks the mime pair, reads the whole source into memory,
 * closes it, then takes one of three paths. A PDF target goes through toPdf. A PNG target from an
 * image goes through readImage, thumbnail and toPng. A PNG target from any other source first
 * becomes a PDF, whose first page renderFirstPage draws before the same thumbnail and toPng steps.
 * Everything is held as byte arrays, so memory use grows with the size of the content.
 */
package com.welvaren.content.transform.aspose;

import com.welvaren.content.transform.exception.TransformationException;
import com.welvaren.content.transform.exception.UnsupportedTransformationException;
import com.aspose.pdf.Image;
import com.aspose.pdf.Page;
import com.aspose.pdf.TextFragment;
import com.aspose.words.Document;
import com.aspose.words.SaveFormat;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Turns stored content into a PDF preview or a PNG thumbnail. Sources: PDF, Word (.docx), plain
 * text and images (PNG, JPEG, GIF, BMP). Any other pair of mime types gives an
 * {@link UnsupportedTransformationException}.
 */
@Service
public class TransformationService {

    private static final Logger logger = LoggerFactory.getLogger(TransformationService.class);

    /**
     * Mime types are compared exactly; the source type is lowercased first but the target is not,
     * so a target must be given in lower case.
     */
    public static final String MIME_PDF = "application/pdf";
    public static final String MIME_PNG = "image/png";
    public static final String MIME_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public static final String MIME_TEXT = "text/plain";

    /**
     * Thumbnails fit in a square of this many pixels; smaller images keep their size.
     */
    protected static final int THUMBNAIL_SIZE = 200;

    /**
     * At 72 dpi a page renders at one pixel per PDF point, e.g. an A4 page of about 595 x 842
     * points gives an image of about 595 x 842 pixels before thumbnail scales it.
     */
    protected static final float THUMBNAIL_RENDER_DPI = 72;

    /**
     * Called before a document is built. The document libraries in use need no licence, so there
     * is nothing to load and nothing is checked.
     */
    public void ensureLicenseLoaded() {
        logger.debug("No document library licence to load");
    }

    /**
     * The source stream is read to its end and closed.
     */
    public TransformationResult transformContent(TransformationSource source, String targetMimeType) {
        // A null mime type stays null and then fails isSupported, giving the unsupported error.
        String sourceMimeType = source.getMimeType() != null ? source.getMimeType().toLowerCase() : null;
        if (!isSupported(sourceMimeType, targetMimeType)) {
            // Closed on this path as well, so the source stream is closed whether or not the pair
            // is supported.
            IOUtils.closeQuietly(source.getInputStream());
            throw new UnsupportedTransformationException("No transformation from " + sourceMimeType + " to " + targetMimeType);
        }

        try {
            byte[] content;
            try (InputStream inputStream = source.getInputStream()) {
                // The whole content is read into memory because every path below works on byte
                // arrays, and the text path needs the full string.
                content = IOUtils.toByteArray(inputStream);
            }

            byte[] result;
            // The PDF target is checked first, so an image-to-PDF request goes through toPdf and
            // not the image path.
            if (MIME_PDF.equals(targetMimeType)) {
                result = toPdf(content, sourceMimeType);
            } else if (isImage(sourceMimeType)) {
                result = toPng(thumbnail(readImage(content)));
            } else {
                result = toPng(thumbnail(renderFirstPage(toPdf(content, sourceMimeType))));
            }
            return new TransformationResult(new ByteArrayInputStream(result), result.length);

        } catch (TransformationException e) {
            throw e;
        } catch (Exception e) {
            throw new TransformationException("Error transforming " + sourceMimeType + " to " + targetMimeType, e);
        }
    }

    protected boolean isSupported(String sourceMimeType, String targetMimeType) {
        // False for a source outside the list or a target other than PDF or PNG; e.g. text/html to
        // application/pdf is rejected.
        boolean knownSource = MIME_PDF.equals(sourceMimeType) || MIME_DOCX.equals(sourceMimeType) || MIME_TEXT.equals(sourceMimeType) || isImage(sourceMimeType);
        return knownSource && (MIME_PDF.equals(targetMimeType) || MIME_PNG.equals(targetMimeType));
    }

    protected boolean isImage(String mimeType) {
        // image/jpg is accepted as well as the registered image/jpeg.
        return "image/png".equals(mimeType) || "image/jpeg".equals(mimeType) || "image/jpg".equals(mimeType) || "image/gif".equals(mimeType)
                || "image/bmp".equals(mimeType);
    }

    protected byte[] toPdf(byte[] content, String sourceMimeType) throws Exception {
        // A PDF source is returned unchanged, which also serves the PNG path that renders its
        // first page.
        if (MIME_PDF.equals(sourceMimeType)) {
            return content;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (MIME_DOCX.equals(sourceMimeType)) {
            // Word content is loaded into the Word library's document model and saved straight to
            // PDF.
            new Document(new ByteArrayInputStream(content)).save(outputStream, SaveFormat.PDF);

        } else {
            com.aspose.pdf.Document pdf = new com.aspose.pdf.Document();
            Page page = pdf.getPages().add();
            if (MIME_TEXT.equals(sourceMimeType)) {
                // Text is decoded as UTF-8 whatever its real encoding and set at 10 points on the
                // single added page.
                TextFragment text = new TextFragment(new String(content, StandardCharsets.UTF_8));
                text.getTextState().setFontSize(10);
                page.getParagraphs().add(text);
            } else {
                readImage(content); // fails on content that is no readable image
                Image image = new Image();
                image.setImageStream(new ByteArrayInputStream(content));
                page.getParagraphs().add(image);
            }
            pdf.save(outputStream);
        }
        return outputStream.toByteArray();
    }

    protected BufferedImage readImage(byte[] content) throws IOException {
        // ImageIO.read returns null when no installed reader recognises the bytes; that null is
        // turned into a TransformationException.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
        if (image == null) {
            throw new TransformationException("Content is not a readable image");
        }
        return image;
    }

    protected BufferedImage renderFirstPage(byte[] pdf) throws IOException {
        try (PDDocument document = PDDocument.load(pdf)) {
            if (document.getNumberOfPages() == 0) {
                throw new TransformationException("PDF has no pages");
            }
            // Page index 0 is the first page, and only that page is rendered.
            return new PDFRenderer(document).renderImageWithDPI(0, THUMBNAIL_RENDER_DPI);
        }
    }

    /**
     * Scales the image down to fit in THUMBNAIL_SIZE x THUMBNAIL_SIZE, keeping its aspect ratio.
     */
    protected BufferedImage thumbnail(BufferedImage image) {
        // The scale is the smaller of the two ratios, capped at 1; e.g. 800 x 400 gives min(0.25,
        // 0.5) = 0.25 and a 200 x 100 thumbnail, while 150 x 90 stays 150 x 90.
        double scale = Math.min(1.0, Math.min((double) THUMBNAIL_SIZE / image.getWidth(), (double) THUMBNAIL_SIZE / image.getHeight()));
        // Rounding with a minimum of 1 keeps a very thin image from getting a zero side, e.g.
        // 10000 x 5 scales by 0.02 to 200 x 0.1, which becomes 200 x 1.
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        // ARGB keeps transparency from PNG and GIF sources in the thumbnail.
        BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = thumbnail.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(image, 0, 0, width, height, null);
        } finally {
            // Disposing in finally releases the graphics resources even when drawing fails.
            graphics.dispose();
        }
        return thumbnail;
    }

    protected byte[] toPng(BufferedImage image) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ImageIO.write(image, "png", outputStream);
        return outputStream.toByteArray();
    }
}
