/*
 * Stand-in for MuPDF's Buffer (stubs/: the members this app calls of MuPDF's Java API, on Apache
 * PDFBox). Collects content-stream text; each character is written as one byte (Latin-1), the way a
 * PDF string with a simple font encodes it.
 */
package com.artifex.mupdf.fitz;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class Buffer {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void writeLine(String line) {
        bytes.writeBytes((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
    }
}
