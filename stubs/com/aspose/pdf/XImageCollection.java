/*
 * Stand-in for Aspose.PDF's XImageCollection (a commercial library that no registry serves): the
 * images of a page's resources, indexed from 1. The size is read with java.awt's ImageIO.
 */
package com.aspose.pdf;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class XImageCollection {

    List<XImage> images = new ArrayList<>();

    public void add(InputStream inputStream) {
        try {
            BufferedImage image = ImageIO.read(inputStream);
            if (image == null) {
                throw new IllegalArgumentException("Unsupported image format");
            }
            images.add(new XImage(image.getWidth(), image.getHeight()));
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not read image", e);
        }
    }

    public XImage get_Item(int index) {
        return images.get(index - 1);
    }

    public int size() {
        return images.size();
    }
}
