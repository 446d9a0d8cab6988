/*
 * Stand-in for MuPDF's Quad (stubs/: the members this app calls of MuPDF's Java API, on Apache
 * PDFBox). The four corners of a glyph run in page space; "upper" is the ascent side.
 */
package com.artifex.mupdf.fitz;

public class Quad {
    public float ul_x, ul_y, ur_x, ur_y, ll_x, ll_y, lr_x, lr_y;

    public Quad(Point ul, Point ur, Point ll, Point lr) {
        ul_x = ul.x; ul_y = ul.y; ur_x = ur.x; ur_y = ur.y;
        ll_x = ll.x; ll_y = ll.y; lr_x = lr.x; lr_y = lr.y;
    }

    /** The smallest rectangle holding all four corners. */
    public Rect toRect() {
        return new Rect(
            Math.min(Math.min(ul_x, ur_x), Math.min(ll_x, lr_x)),
            Math.min(Math.min(ul_y, ur_y), Math.min(ll_y, lr_y)),
            Math.max(Math.max(ul_x, ur_x), Math.max(ll_x, lr_x)),
            Math.max(Math.max(ul_y, ur_y), Math.max(ll_y, lr_y)));
    }
}
