/*
 * Stand-in for MuPDF's Rect (stubs/: the members this app calls of MuPDF's Java API, on Apache
 * PDFBox). A rectangle in page space: origin at the top-left of the visible page, y down.
 */
package com.artifex.mupdf.fitz;

public class Rect {
    public float x0, y0, x1, y1;

    public Rect(float x0, float y0, float x1, float y1) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
    }
}
