/*
 * Stand-in for MuPDF's StructuredText (stubs/: the members this app calls of MuPDF's Java API, on
 * Apache PDFBox). The text of one page as lines of characters, all in one block.
 */
package com.artifex.mupdf.fitz;

import java.util.List;

public class StructuredText {
    private final List<List<GlyphScanner.Glyph>> lines;

    StructuredText(List<List<GlyphScanner.Glyph>> lines) {
        this.lines = lines;
    }

    public void walk(StructuredTextWalker walker) {
        if (lines.isEmpty()) return;
        Rect block = null;
        for (List<GlyphScanner.Glyph> line : lines) block = union(block, bounds(line));
        walker.beginTextBlock(block);
        for (List<GlyphScanner.Glyph> line : lines) {
            walker.beginLine(bounds(line), 0, line.get(0).dir);
            for (GlyphScanner.Glyph g : line) {
                Font font = new Font(g.font.getName());
                g.text.codePoints().forEach(c -> walker.onChar(c, g.origin, font, g.size, g.quad));
            }
            walker.endLine();
        }
        walker.endTextBlock();
    }

    private static Rect bounds(List<GlyphScanner.Glyph> line) {
        Rect r = null;
        for (GlyphScanner.Glyph g : line) r = union(r, g.quad.toRect());
        return r;
    }

    private static Rect union(Rect a, Rect b) {
        return a == null ? b : new Rect(Math.min(a.x0, b.x0), Math.min(a.y0, b.y0), Math.max(a.x1, b.x1), Math.max(a.y1, b.y1));
    }
}
