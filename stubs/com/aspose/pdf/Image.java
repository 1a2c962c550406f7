/*
 * Stand-in for Aspose.PDF's Image (a commercial library that no registry serves): an image
 * paragraph, drawn at its own size in points unless a fixed width or height is set.
 */
package com.aspose.pdf;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class Image extends BaseParagraph {

    byte[] data;
    double fixWidth;
    double fixHeight;

    /**
     * The stream is read at once, so the caller may close it right after.
     */
    public void setImageStream(InputStream imageStream) {
        try {
            data = IOUtils.toByteArray(imageStream);
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not read image", e);
        }
    }

    public void setFixWidth(double fixWidth) {
        this.fixWidth = fixWidth;
    }

    public void setFixHeight(double fixHeight) {
        this.fixHeight = fixHeight;
    }
}
