/*
 * Stand-in for MuPDF's Point (stubs/: the members this app calls of MuPDF's Java API, on Apache
 * PDFBox). A point in page space.
 */
package com.artifex.mupdf.fitz;

public class Point {
    public float x, y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
