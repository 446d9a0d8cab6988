/*
 * Stand-in for MuPDF's Page (stubs/: the members this app calls of MuPDF's Java API, on Apache
 * PDFBox). Every Rect, Quad and Point it gives is in page space: origin at the top-left of the
 * page's visible box (CropBox, else MediaBox), y down, the page's /Rotate applied.
 */
package com.artifex.mupdf.fitz;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

public class Page {
    final PDFDocument doc;
    final PDPage page;
    final int index;
    private boolean held = true;

    Page(PDFDocument doc, PDPage page, int index) {
        this.doc = doc;
        this.page = page;
        this.index = index;
    }

    public Rect getBounds() {
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        return turned ? new Rect(0, 0, box.getHeight(), box.getWidth()) : new Rect(0, 0, box.getWidth(), box.getHeight());
    }

    /** Gives back the document's lock, held since loadPage. */
    public void destroy() {
        if (held) {
            held = false;
            doc.lock.unlock();
        }
    }

    /** Used by AndroidDrawDevice, which lives in another package. */
    public BufferedImage render(float scale) throws IOException {
        return new PDFRenderer(doc.pd).renderImage(index, scale);
    }

    /** One array of quads per hit, found line by line and regardless of case. */
    public Quad[][] search(String needle) throws IOException {
        List<Quad[]> hits = new ArrayList<>();
        for (List<GlyphScanner.Glyph> line : lines()) {
            StringBuilder chars = new StringBuilder();
            List<GlyphScanner.Glyph> owner = new ArrayList<>();
            for (GlyphScanner.Glyph g : line) {
                chars.append(g.text);
                for (int i = 0; i < g.text.length(); i++) owner.add(g);
            }
            String text = chars.toString();
            for (int i = 0; !needle.isEmpty() && i + needle.length() <= text.length(); i++) {
                if (!text.regionMatches(true, i, needle, 0, needle.length())) continue;
                GlyphScanner.Glyph first = owner.get(i), last = owner.get(i + needle.length() - 1);
                hits.add(new Quad[] {new Quad(new Point(first.quad.ul_x, first.quad.ul_y), new Point(last.quad.ur_x, last.quad.ur_y),
                    new Point(first.quad.ll_x, first.quad.ll_y), new Point(last.quad.lr_x, last.quad.lr_y))});
                i += needle.length() - 1;
            }
        }
        return hits.toArray(new Quad[0][]);
    }

    public StructuredText toStructuredText(String options) throws IOException {
        return new StructuredText(lines());
    }

    /**
     * The page's glyphs in content order, cut into lines: a glyph joins the line before it when it
     * runs the same way, sits on the same baseline and starts near where the last one ended. A gap
     * wider than a quarter of the font size between two glyphs reads as a space.
     */
    List<List<GlyphScanner.Glyph>> lines() throws IOException {
        List<List<GlyphScanner.Glyph>> lines = new ArrayList<>();
        List<GlyphScanner.Glyph> line = null;
        GlyphScanner.Glyph prev = null;
        for (GlyphScanner.Glyph g : new GlyphScanner(this).glyphs) {
            if (g.size == 0) continue;
            float along = 0, across = 0;
            if (prev != null) {
                float dx = g.origin.x - prev.end.x, dy = g.origin.y - prev.end.y;
                along = dx * prev.dir.x + dy * prev.dir.y;
                across = Math.abs(dy * prev.dir.x - dx * prev.dir.y);
            }
            if (prev == null || prev.dir.x * g.dir.x + prev.dir.y * g.dir.y < 0.99f
                || across > 0.5f * g.size || along < -0.5f * g.size || along > 3 * g.size) {
                line = new ArrayList<>();
                lines.add(line);
            } else if (along > 0.25f * g.size && !prev.text.isBlank() && !g.text.isBlank()) {
                GlyphScanner.Glyph space = new GlyphScanner.Glyph();
                space.text = " ";
                space.font = prev.font;
                space.size = prev.size;
                space.origin = prev.end;
                space.quad = new Quad(new Point(prev.quad.ur_x, prev.quad.ur_y), new Point(g.quad.ul_x, g.quad.ul_y),
                    new Point(prev.quad.lr_x, prev.quad.lr_y), new Point(g.quad.ll_x, g.quad.ll_y));
                line.add(space);
            }
            line.add(g);
            prev = g;
        }
        return lines;
    }

    /** Page space to PDF user space, as [a b c d e f]. */
    float[] pageToUser() {
        PDRectangle box = page.getCropBox();
        float x0 = box.getLowerLeftX(), y0 = box.getLowerLeftY(), x1 = box.getUpperRightX(), y1 = box.getUpperRightY();
        switch (page.getRotation()) {
            case 90: return new float[] {0, 1, 1, 0, x0, y0};
            case 180: return new float[] {-1, 0, 0, 1, x1, y0};
            case 270: return new float[] {0, -1, -1, 0, x1, y1};
            default: return new float[] {1, 0, 0, -1, x0, y1};
        }
    }

    /** PDF user space to page space: the inverse of pageToUser. */
    float[] userToPage() {
        float[] m = pageToUser();
        float det = m[0] * m[3] - m[1] * m[2];
        return new float[] {m[3] / det, -m[1] / det, -m[2] / det, m[0] / det,
            (m[2] * m[5] - m[3] * m[4]) / det, (m[1] * m[4] - m[0] * m[5]) / det};
    }

    /** The bounding box of the corners (x0, y0) and (x1, y1) after the map m, which turns by a multiple of 90°. */
    static Rect map(float[] m, float x0, float y0, float x1, float y1) {
        float ax = m[0] * x0 + m[2] * y0 + m[4], ay = m[1] * x0 + m[3] * y0 + m[5];
        float bx = m[0] * x1 + m[2] * y1 + m[4], by = m[1] * x1 + m[3] * y1 + m[5];
        return new Rect(Math.min(ax, bx), Math.min(ay, by), Math.max(ax, bx), Math.max(ay, by));
    }
}
