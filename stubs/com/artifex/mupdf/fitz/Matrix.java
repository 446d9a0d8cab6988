/*
 * Stand-in for MuPDF's Matrix (stubs/: the members this app calls of MuPDF's Java API, on Apache
 * PDFBox). Only the scale that AndroidDrawDevice.drawPage takes is needed.
 */
package com.artifex.mupdf.fitz;

public class Matrix {
    public float a, b, c, d, e, f;

    public Matrix(float a, float b, float c, float d, float e, float f) {
        this.a = a; this.b = b; this.c = c; this.d = d; this.e = e; this.f = f;
    }

    public static Matrix Scale(float s) {
        return new Matrix(s, 0, 0, s, 0, 0);
    }
}
