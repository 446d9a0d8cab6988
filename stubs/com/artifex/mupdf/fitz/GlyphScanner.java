/*
 * Part of the stand-in for MuPDF's Java API in stubs/, on Apache PDFBox: walks one page's content
 * with PDFBox's stream engine and records every glyph it shows, placed in page space, together
 * with the index of the page-level operator that showed it (-1 inside a form XObject), so that
 * Page can build text lines and PDFPage can take glyphs out of the content.
 */
package com.artifex.mupdf.fitz;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.contentstream.operator.state.SetGraphicsStateParameters;
import org.apache.pdfbox.contentstream.operator.state.SetMatrix;
import org.apache.pdfbox.contentstream.operator.text.BeginText;
import org.apache.pdfbox.contentstream.operator.text.EndText;
import org.apache.pdfbox.contentstream.operator.text.MoveText;
import org.apache.pdfbox.contentstream.operator.text.MoveTextSetLeading;
import org.apache.pdfbox.contentstream.operator.text.NextLine;
import org.apache.pdfbox.contentstream.operator.text.SetCharSpacing;
import org.apache.pdfbox.contentstream.operator.text.SetFontAndSize;
import org.apache.pdfbox.contentstream.operator.text.SetTextHorizontalScaling;
import org.apache.pdfbox.contentstream.operator.text.SetTextLeading;
import org.apache.pdfbox.contentstream.operator.text.SetTextRenderingMode;
import org.apache.pdfbox.contentstream.operator.text.SetTextRise;
import org.apache.pdfbox.contentstream.operator.text.SetWordSpacing;
import org.apache.pdfbox.contentstream.operator.text.ShowText;
import org.apache.pdfbox.contentstream.operator.text.ShowTextAdjusted;
import org.apache.pdfbox.contentstream.operator.text.ShowTextLine;
import org.apache.pdfbox.contentstream.operator.text.ShowTextLineAndSpace;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.util.Vector;

/**
 * Scanning runs inside the constructor, so the glyph list is complete once the object exists.
 * Operator indexes start at 0, because the counter begins at -1 and is raised before each
 * top-level operator is handled. A glyph with no Unicode mapping gets U+FFFD as its text. Its size
 * is the length of the text rendering matrix's vertical axis. Its quad spans ascent to descent
 * from the font descriptor, or 0.8 and -0.2 em when the descriptor gives no positive ascent.
 */
class GlyphScanner extends PDFStreamEngine {
    static final class Glyph {
        int op;
        PDFont font;
        int code;
        String text;
        float size, advance, fontSize, charSpacing, wordSpacing;
        Point origin, end, dir;
        Quad quad;
    }

    final List<Glyph> glyphs = new ArrayList<>();
    private final float[] toPage;
    private int op = -1, depth;

    GlyphScanner(Page page) throws IOException {
        toPage = page.userToPage();
        addOperator(new BeginText(this));
        addOperator(new EndText(this));
        addOperator(new Concatenate(this));
        addOperator(new Save(this));
        addOperator(new Restore(this));
        addOperator(new SetGraphicsStateParameters(this));
        addOperator(new SetMatrix(this));
        addOperator(new MoveText(this));
        addOperator(new MoveTextSetLeading(this));
        addOperator(new NextLine(this));
        addOperator(new SetCharSpacing(this));
        addOperator(new SetFontAndSize(this));
        addOperator(new SetTextHorizontalScaling(this));
        addOperator(new SetTextLeading(this));
        addOperator(new SetTextRenderingMode(this));
        addOperator(new SetTextRise(this));
        addOperator(new SetWordSpacing(this));
        addOperator(new ShowText(this));
        addOperator(new ShowTextAdjusted(this));
        addOperator(new ShowTextLine(this));
        addOperator(new ShowTextLineAndSpace(this));
        addOperator(new DrawObject(this));
        processPage(page.page);
    }

    @Override
    protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
        if (depth == 0) op++;
        super.processOperator(operator, operands);
    }

    @Override
    public void showForm(PDFormXObject form) throws IOException {
        depth++;
        try {
            super.showForm(form);
        } finally {
            depth--;
        }
    }

    @Override
    protected void showGlyph(org.apache.pdfbox.util.Matrix trm, PDFont font, int code, Vector displacement) {
        Glyph g = new Glyph();
        g.op = depth == 0 ? op : -1;
        g.font = font;
        g.code = code;
        String text = font.toUnicode(code);
        g.text = text == null || text.isEmpty() ? "\uFFFD" : text;
        PDTextState state = getGraphicsState().getTextState();
        g.fontSize = state.getFontSize();
        g.charSpacing = state.getCharacterSpacing();
        g.wordSpacing = state.getWordSpacing();
        g.advance = displacement.getX();
        g.size = (float) Math.hypot(trm.getValue(1, 0), trm.getValue(1, 1));
        float ascent = 0.8f, descent = -0.2f;
        PDFontDescriptor fd = font.getFontDescriptor();
        if (fd != null && fd.getAscent() > 0) {
            ascent = fd.getAscent() / 1000;
            descent = Math.min(0, fd.getDescent() / 1000);
        }
        g.origin = place(trm, toPage, 0, 0);
        g.end = place(trm, toPage, g.advance, 0);
        Point unit = place(trm, toPage, 1, 0);
        float len = (float) Math.hypot(unit.x - g.origin.x, unit.y - g.origin.y);
        g.dir = len == 0 ? new Point(1, 0) : new Point((unit.x - g.origin.x) / len, (unit.y - g.origin.y) / len);
        g.quad = new Quad(place(trm, toPage, 0, ascent), place(trm, toPage, g.advance, ascent),
            place(trm, toPage, 0, descent), place(trm, toPage, g.advance, descent));
        glyphs.add(g);
    }

    /** A point of text space, through the text rendering matrix to user space, then to page space. */
    private static Point place(org.apache.pdfbox.util.Matrix trm, float[] toPage, float x, float y) {
        Point2D.Float u = trm.transformPoint(x, y);
        return new Point(toPage[0] * u.x + toPage[2] * u.y + toPage[4], toPage[1] * u.x + toPage[3] * u.y + toPage[5]);
    }
}
