/*
 * Stand-in for MuPDF's Image (stubs/: the members this app calls of MuPDF's Java API, on Apache
 * PDFBox). An image file (PNG, JPEG, ...) with its pixel size; PDFDocument.addImage embeds it.
 */
package com.artifex.mupdf.fitz;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

public class Image {
    final File file;
    private final int width, height;

    public Image(String path) throws IOException {
        file = new File(path);
        BufferedImage image = ImageIO.read(file);
        if (image == null) throw new IOException("Not an image: " + path);
        width = image.getWidth();
        height = image.getHeight();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
