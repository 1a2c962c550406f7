/*
 * Stand-in for Aspose.PDF's XImage (a commercial library that no registry serves): an image in a
 * page's resources, with its size in pixels.
 */
package com.aspose.pdf;

public class XImage {

    int width;
    int height;

    XImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
