/*
 * Stand-in for MuPDF's PDFPage (stubs/: the members this app calls of MuPDF's Java API, on Apache
 * PDFBox). applyRedactions takes out of the page content every glyph whose centre lies under a
 * redaction annotation, keeping the glyphs after it in place; images stay and no box is drawn.
 */
package com.artifex.mupdf.fitz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;

/**
 * Serves MuPDF's PDFPage calls on one PDFBox page, editing the page's /Annots array directly,
 * which is created when the page has none.
 */
public class PDFPage extends Page {
    /** The annotation type number of a redaction. */
    private static final int REDACT = 12;

    PDFPage(PDFDocument doc, PDPage page, int index) {
        super(doc, page, index);
    }

    public PDFObject getObject() {
        return new PDFObject(page.getCOSObject());
    }

    private COSArray annots() {
        COSArray a = page.getCOSObject().getCOSArray(COSName.ANNOTS);
        if (a == null) {
            a = new COSArray();
            page.getCOSObject().setItem(COSName.ANNOTS, a);
        }
        return a;
    }

    private static COSBase resolve(COSBase raw) {
        return raw instanceof COSObject ? ((COSObject) raw).getObject() : raw;
    }

    private List<COSBase> annotsOf(String subtype) {
        List<COSBase> out = new ArrayList<>();
        for (COSBase raw : annots()) {
            COSBase o = resolve(raw);
            if (o instanceof COSDictionary && subtype.equals(((COSDictionary) o).getNameAsString(COSName.SUBTYPE))) out.add(raw);
        }
        return out;
    }

    /** Only redactions (type 12) are made by this app. */
    public PDFAnnotation createAnnotation(int type) {
        // Any other annotation type throws here, whereas MuPDF creates it.
        if (type != REDACT) throw new UnsupportedOperationException("annotation type " + type);
        COSDictionary a = new COSDictionary();
        a.setItem(COSName.TYPE, COSName.ANNOT);
        a.setName(COSName.SUBTYPE, "Redact");
        annots().add(a);
        return new PDFAnnotation(this, a);
    }

    public PDFWidget[] getWidgets() {
        List<PDFWidget> out = new ArrayList<>();
        for (COSBase raw : annotsOf("Widget")) out.add(new PDFWidget(this, raw));
        return out.toArray(new PDFWidget[0]);
    }

    public void deleteAnnotation(PDFAnnotation annot) {
        COSArray a = annots();
        for (int i = a.size() - 1; i >= 0; i--) if (resolve(a.get(i)) == annot.obj.resolve()) a.remove(i);
    }

    /**
     * Always returns true and redraws nothing, whereas MuPDF's update refreshes changed annotation
     * appearances and reports whether any changed.
     */
    public boolean update() {
        return true;
    }

    /**
     * Both arguments are ignored in this stub, whereas MuPDF uses blackBoxes to decide whether to
     * fill the redacted areas and imageMethod to choose how images under them are handled.
     */
    public boolean applyRedactions(boolean blackBoxes, int imageMethod) throws IOException {
        List<COSBase> redactions = annotsOf("Redact");
        if (redactions.isEmpty()) return false;
        List<Rect> areas = new ArrayList<>();
        for (COSBase r : redactions) areas.add(new PDFAnnotation(this, r).getRect());
        Map<Integer, List<GlyphScanner.Glyph>> byOp = new HashMap<>();
        Map<GlyphScanner.Glyph, Boolean> gone = new HashMap<>();
        boolean any = false;
        for (GlyphScanner.Glyph g : new GlyphScanner(this).glyphs) {
            if (g.op < 0) continue;
            byOp.computeIfAbsent(g.op, k -> new ArrayList<>()).add(g);
            float cx = (g.quad.ul_x + g.quad.ur_x + g.quad.ll_x + g.quad.lr_x) / 4;
            float cy = (g.quad.ul_y + g.quad.ur_y + g.quad.ll_y + g.quad.lr_y) / 4;
            boolean under = areas.stream().anyMatch(r -> cx >= r.x0 && cx <= r.x1 && cy >= r.y0 && cy <= r.y1);
            gone.put(g, under);
            any |= under;
        }
        if (any) {
            PDFStreamParser parser = new PDFStreamParser(page);
            List<Object> out = new ArrayList<>(), operands = new ArrayList<>();
            int op = -1;
            for (Object token : parser.parse()) {
                if (!(token instanceof Operator)) {
                    operands.add(token);
                    continue;
                }
                List<GlyphScanner.Glyph> shown = byOp.getOrDefault(++op, List.of());
                if (shown.stream().anyMatch(gone::get)) rewrite(out, (Operator) token, operands, shown, gone);
                else {
                    out.addAll(operands);
                    out.add(token);
                }
                operands.clear();
            }
            PDStream content = new PDStream(doc.pd);
            try (OutputStream o = content.createOutputStream(COSName.FLATE_DECODE)) {
                new ContentStreamWriter(o).writeTokens(out);
            }
            page.setContents(content);
        }
        for (COSBase r : redactions) deleteAnnotation(new PDFAnnotation(this, r));
        return true;
    }

    /**
     * Writes a text-showing operator again as TJ without its redacted glyphs; each one becomes the
     * adjustment that moves the pen as far as the glyph did, so the glyphs after it stay put.
     */
    private static void rewrite(List<Object> out, Operator op, List<Object> operands,
                                List<GlyphScanner.Glyph> shown, Map<GlyphScanner.Glyph, Boolean> gone) throws IOException {
        String name = op.getName();
        if (name.equals("\"")) {
            out.add(operands.get(0));
            out.add(Operator.getOperator("Tw"));
            out.add(operands.get(1));
            out.add(Operator.getOperator("Tc"));
        }
        if (name.equals("'") || name.equals("\"")) out.add(Operator.getOperator("T*"));
        Object last = operands.get(operands.size() - 1);
        COSArray parts = last instanceof COSArray ? (COSArray) last : new COSArray(List.of((COSBase) last));
        COSArray kept = new COSArray();
        Iterator<GlyphScanner.Glyph> glyphs = shown.iterator();
        for (COSBase part : parts) {
            if (!(part instanceof COSString)) {
                kept.add(part);
                continue;
            }
            byte[] bytes = ((COSString) part).getBytes();
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            ByteArrayOutputStream run = new ByteArrayOutputStream();
            while (in.available() > 0 && glyphs.hasNext()) {
                GlyphScanner.Glyph g = glyphs.next();
                int from = bytes.length - in.available();
                g.font.readCode(in);
                int length = bytes.length - in.available() - from;
                if (!gone.get(g)) {
                    run.write(bytes, from, length);
                    continue;
                }
                if (run.size() > 0) kept.add(new COSString(run.toByteArray()));
                run.reset();
                float move = g.advance * g.fontSize + g.charSpacing + (length == 1 && g.code == 32 ? g.wordSpacing : 0);
                if (g.fontSize != 0) kept.add(new COSFloat(-move * 1000 / g.fontSize));
            }
            if (run.size() > 0) kept.add(new COSString(run.toByteArray()));
        }
        out.add(kept);
        out.add(Operator.getOperator("TJ"));
    }
}
