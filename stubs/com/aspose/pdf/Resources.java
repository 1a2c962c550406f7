/*
 * Stand-in for Aspose.PDF's Resources (a commercial library that no registry serves): the
 * resources of a page; only its images are kept.
 */
package com.aspose.pdf;

public class Resources {

    XImageCollection images = new XImageCollection();

    public XImageCollection getImages() {
        return images;
    }
}
