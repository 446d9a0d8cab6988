/*
 * Stand-in for MuPDF's AndroidDrawDevice (stubs/: the members this app calls of MuPDF's Java API,
 * on Apache PDFBox). PDFBox's renderer draws the page, with its rotation and annotations, into an
 * Android bitmap.
 */
package com.artifex.mupdf.fitz.android;

import android.graphics.Bitmap;
import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Page;
import java.awt.image.BufferedImage;
import java.io.IOException;

public final class AndroidDrawDevice {
    private AndroidDrawDevice() {
    }

    /** Renders at the matrix's horizontal scale, in pixels per point. */
    public static Bitmap drawPage(Page page, Matrix ctm) throws IOException {
        BufferedImage image = page.render(ctm.a);
        int w = image.getWidth(), h = image.getHeight();
        return Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888);
    }
}
