/*
 * Stand-in for MuPDF's PDFAnnotation (stubs/: the members this app calls of MuPDF's Java API, on
 * Apache PDFBox). Its Rect is read and written in page space and stored in user space.
 */
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

public class PDFAnnotation {
    final PDFPage page;
    final PDFObject obj;

    PDFAnnotation(PDFPage page, COSBase raw) {
        this.page = page;
        this.obj = new PDFObject(raw);
    }

    COSDictionary dict() {
        return (COSDictionary) obj.resolve();
    }

    public PDFObject getObject() {
        return obj;
    }

    public Rect getRect() {
        COSArray r = dict().getCOSArray(COSName.RECT);
        float[] v = r == null || r.size() < 4 ? new float[4] : r.toFloatArray();
        return Page.map(page.userToPage(), v[0], v[1], v[2], v[3]);
    }

    public void setRect(Rect r) {
        new PDFObject(dict()).put("Rect", Page.map(page.pageToUser(), r.x0, r.y0, r.x1, r.y1));
    }

    public boolean update() {
        return true;
    }
}
