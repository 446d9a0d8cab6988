/*
 * Stand-in for MuPDF's StructuredTextWalker (stubs/: the members this app calls of MuPDF's Java API,
 * on Apache PDFBox). StructuredText.walk reports text blocks, lines and characters; this stand-in
 * finds no image, vector or structure blocks, so their callbacks are never made.
 */
package com.artifex.mupdf.fitz;

public interface StructuredTextWalker {
    void onImageBlock(Rect bbox, Matrix transform, Image image);

    void beginTextBlock(Rect bbox);

    void endTextBlock();

    void beginLine(Rect bbox, int wmode, Point dir);

    void endLine();

    void onChar(int c, Point origin, Font font, float size, Quad q);

    void beginStruct(String standard, String raw, int index);

    void endStruct();

    void onVector(Rect bbox, VectorInfo info, int argb);

    class VectorInfo {
    }
}
