/*
 * Stand-in for MuPDF's Document (stubs/: the members this app calls of MuPDF's Java API, on Apache
 * PDFBox). Only PDF files open, as a PDFDocument; anything else fails with an IOException.
 */
package com.artifex.mupdf.fitz;

import java.io.File;
import java.io.IOException;
import org.apache.pdfbox.Loader;

public abstract class Document {
    public static Document openDocument(String path) throws IOException {
        return new PDFDocument(Loader.loadPDF(new File(path)));
    }

    public abstract int countPages();

    public abstract Page loadPage(int index);

    public abstract void destroy();
}
