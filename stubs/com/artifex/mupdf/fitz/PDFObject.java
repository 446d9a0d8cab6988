/*
 * Stand-in for MuPDF's PDFObject (stubs/: the members this app calls of MuPDF's Java API, on Apache
 * PDFBox). Wraps a PDFBox COS value as it is stored: an indirect reference stays a COSObject, so
 * the same object reached through two references prints the same "num gen R"; reading and writing
 * go to the object it resolves to. A missing entry reads as a null object.
 */
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;

public class PDFObject {
    final COSBase raw;

    PDFObject(COSBase raw) {
        this.raw = raw;
    }

    COSBase resolve() {
        return raw instanceof COSObject ? ((COSObject) raw).getObject() : raw;
    }

    private COSDictionary dict() {
        return (COSDictionary) resolve();
    }

    private COSArray array() {
        return (COSArray) resolve();
    }

    public PDFObject get(String key) {
        return new PDFObject(isDictionary() ? dict().getItem(key) : null);
    }

    public PDFObject get(int index) {
        return new PDFObject(isArray() && index >= 0 && index < size() ? array().get(index) : null);
    }

    public void put(String key, PDFObject value) {
        dict().setItem(key, value.raw);
    }

    public void put(String key, int value) {
        dict().setInt(key, value);
    }

    public void put(String key, float value) {
        dict().setFloat(key, value);
    }

    public void put(String key, boolean value) {
        dict().setBoolean(key, value);
    }

    /** Stores a PDF string. */
    public void put(String key, String value) {
        dict().setString(key, value);
    }

    public void put(String key, Rect r) {
        COSArray a = new COSArray();
        for (float v : new float[] {r.x0, r.y0, r.x1, r.y1}) a.add(new COSFloat(v));
        dict().setItem(key, a);
    }

    public void push(PDFObject value) {
        array().add(value.raw);
    }

    public void push(float value) {
        array().add(new COSFloat(value));
    }

    public boolean isNull() {
        COSBase o = resolve();
        return o == null || o instanceof COSNull;
    }

    public boolean isArray() {
        return resolve() instanceof COSArray;
    }

    public boolean isDictionary() {
        return resolve() instanceof COSDictionary;
    }

    public boolean isString() {
        return resolve() instanceof COSString;
    }

    public boolean isInteger() {
        return resolve() instanceof COSInteger;
    }

    public int asInteger() {
        COSBase o = resolve();
        return o instanceof COSNumber ? ((COSNumber) o).intValue() : 0;
    }

    public float asFloat() {
        COSBase o = resolve();
        return o instanceof COSNumber ? ((COSNumber) o).floatValue() : 0;
    }

    public String asString() {
        COSBase o = resolve();
        if (o instanceof COSString) return ((COSString) o).getString();
        return o instanceof COSName ? ((COSName) o).getName() : "";
    }

    public int size() {
        COSBase o = resolve();
        if (o instanceof COSArray) return ((COSArray) o).size();
        return o instanceof COSDictionary ? ((COSDictionary) o).size() : 0;
    }

    @Override
    public String toString() {
        if (raw instanceof COSObject) {
            COSObject ref = (COSObject) raw;
            return ref.getObjectNumber() + " " + ref.getGenerationNumber() + " R";
        }
        return String.valueOf(resolve());
    }
}
