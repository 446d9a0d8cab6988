/*
 * Stand-in for MuPDF's Font (stubs/: the members this app calls of MuPDF's Java API, on Apache
 * PDFBox). A font known by its PDF name, as written in the file (subset prefix included, e.g.
 * "ABCDEF+Arial-BoldMT"), or a Standard-14 name for PDFDocument.addSimpleFont.
 */
package com.artifex.mupdf.fitz;

public class Font {
    private final String name;

    public Font(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
