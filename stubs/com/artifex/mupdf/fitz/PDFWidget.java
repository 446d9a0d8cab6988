/*
 * Stand-in for MuPDF's PDFWidget (stubs/: the members this app calls of MuPDF's Java API, on Apache
 * PDFBox). A form widget and the field it belongs to: the widget itself when it carries the field
 * name (T), else its parent. Field attributes (FT, Ff, V, MaxLen) are inherited up the parents.
 */
package com.artifex.mupdf.fitz;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

public class PDFWidget extends PDFAnnotation {
    /** Push buttons, choices and signatures. */
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_TEXT = 1;
    /** 2 and 5 are the numbers the app tests against. */
    public static final int TYPE_CHECKBOX = 2;
    public static final int TYPE_RADIOBUTTON = 5;

    private static final int FLAG_RADIO = 1 << 15, FLAG_PUSHBUTTON = 1 << 16;
    private static final String OFF = "Off";

    PDFWidget(PDFPage page, COSBase raw) {
        super(page, raw);
    }

    private COSDictionary field() {
        COSDictionary parent = dict().getCOSDictionary(COSName.PARENT);
        return dict().containsKey(COSName.T) || parent == null ? dict() : parent;
    }

    private COSBase inherited(COSName key) {
        for (COSDictionary d = dict(); d != null; d = d.getCOSDictionary(COSName.PARENT)) {
            COSBase v = d.getDictionaryObject(key);
            if (v != null) return v;
        }
        return null;
    }

    public int getFieldType() {
        COSBase ft = inherited(COSName.FT);
        COSBase ff = inherited(COSName.FF);
        int flags = ff instanceof COSNumber ? ((COSNumber) ff).intValue() : 0;
        if (COSName.TX.equals(ft)) return TYPE_TEXT;
        if (!COSName.BTN.equals(ft) || (flags & FLAG_PUSHBUTTON) != 0) return TYPE_OTHER;
        return (flags & FLAG_RADIO) != 0 ? TYPE_RADIOBUTTON : TYPE_CHECKBOX;
    }

    /** The field's tooltip (TU), else its name (T). */
    public String getLabel() {
        String tu = field().getString(COSName.TU);
        return tu != null ? tu : field().getString(COSName.T);
    }

    /** The field value; a check box or radio button without one reads "Off". */
    public String getValue() {
        COSBase v = inherited(COSName.V);
        if (v instanceof COSArray && ((COSArray) v).size() > 0) v = ((COSArray) v).getObject(0);
        if (v instanceof COSName) return ((COSName) v).getName();
        if (v instanceof COSString) return ((COSString) v).getString();
        int type = getFieldType();
        return type == TYPE_CHECKBOX || type == TYPE_RADIOBUTTON ? OFF : "";
    }

    /** The field's MaxLen, 0 when it has none. */
    public int getMaxLen() {
        COSBase v = inherited(COSName.MAX_LEN);
        return v instanceof COSNumber ? ((COSNumber) v).intValue() : 0;
    }

    /** The name of a button widget's "on" appearance: any key of /AP /N other than Off, else Yes. */
    private static String onState(COSDictionary widget) {
        COSDictionary ap = widget.getCOSDictionary(COSName.AP);
        COSDictionary n = ap == null ? null : ap.getCOSDictionary(COSName.N);
        if (n != null) for (COSName key : n.keySet()) if (!key.getName().equals(OFF)) return key.getName();
        return "Yes";
    }

    /** Switches a check box or radio button between its on state and Off, on every widget of the field. */
    public boolean toggle() {
        String on = onState(dict());
        String value = getValue().equals(on) ? OFF : on;
        COSDictionary field = field();
        field.setName(COSName.V, value);
        COSArray kids = field.getCOSArray(COSName.KIDS);
        if (kids == null) kids = new COSArray(List.of(field));
        for (int i = 0; i < kids.size(); i++) {
            COSDictionary kid = (COSDictionary) kids.getObject(i);
            kid.setName(COSName.AS, onState(kid).equals(value) ? value : OFF);
        }
        return true;
    }

    /** Sets a text value; PDFBox draws the text field's new appearance. */
    public boolean setTextValue(String value) throws IOException {
        PDField field = null;
        COSDictionary acro = page.doc.pd.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.ACRO_FORM);
        if (acro != null) {
            for (PDField f : new PDAcroForm(page.doc.pd, acro).getFieldTree()) if (f.getCOSObject() == field()) field = f;
        }
        if (field instanceof PDTextField) field.setValue(value);
        else field().setString(COSName.V, value);
        return true;
    }

    /**
     * Gives a check box or radio button that has no appearance its two: a box, and a box with a
     * tick; the one shown follows the value.
     */
    @Override
    public boolean update() {
        int type = getFieldType();
        if (type != TYPE_CHECKBOX && type != TYPE_RADIOBUTTON || dict().getCOSDictionary(COSName.AP) != null) return true;
        float[] r = dict().getCOSArray(COSName.RECT).toFloatArray();
        float w = Math.abs(r[2] - r[0]), h = Math.abs(r[3] - r[1]);
        String box = String.format(Locale.US, "0 g 0 G 1 w 0.5 0.5 %.2f %.2f re S ", w - 1, h - 1);
        String tick = String.format(Locale.US, "2 w %.2f %.2f m %.2f %.2f l %.2f %.2f l S",
            w * 0.2f, h * 0.5f, w * 0.42f, h * 0.25f, w * 0.8f, h * 0.78f);
        String on = onState(dict());
        COSDictionary normal = new COSDictionary();
        normal.setItem(on, appearance(w, h, box + tick));
        normal.setItem(OFF, appearance(w, h, box));
        COSDictionary ap = new COSDictionary();
        ap.setItem(COSName.N, normal);
        dict().setItem(COSName.AP, ap);
        dict().setName(COSName.AS, getValue().equals(on) ? on : OFF);
        return true;
    }

    private COSStream appearance(float w, float h, String content) {
        COSStream s = page.doc.pd.getDocument().createCOSStream();
        s.setItem(COSName.TYPE, COSName.XOBJECT);
        s.setItem(COSName.SUBTYPE, COSName.FORM);
        s.setItem(COSName.BBOX, new PDRectangle(w, h).getCOSArray());
        try (OutputStream out = s.createOutputStream()) {
            out.write(content.getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return s;
    }
}
