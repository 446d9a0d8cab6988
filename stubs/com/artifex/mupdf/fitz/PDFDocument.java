/*
 * Stand-in for MuPDF's PDFDocument (stubs/: the members this app calls of MuPDF's Java API, on
 * Apache PDFBox). Edits go to the PDFBox document in memory until save writes it whole. Objects
 * added through addObject get the next free object number, so newIndirect(countObjects() - 1, 0)
 * refers to the object added last. One document is used by one thread at a time: a page holds the
 * document's lock from loadPage until its destroy, and the calls that change the page tree or read the file take it too.
 */
package com.artifex.mupdf.fitz;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class PDFDocument extends Document {
    final PDDocument pd;
    final ReentrantLock lock = new ReentrantLock();
    private final Map<Long, COSObject> added = new HashMap<>();
    private long next;

    PDFDocument(PDDocument pd) {
        this.pd = pd;
        COSDocument cos = pd.getDocument();
        next = cos.getHighestXRefObjectNumber() + 1;
        for (COSObjectKey key : cos.getXrefTable().keySet()) next = Math.max(next, key.getNumber() + 1);
    }

    private interface Work<T> {
        T run() throws IOException;
    }

    private <T> T locked(Work<T> work) throws IOException {
        lock.lock();
        try {
            return work.run();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int countPages() {
        lock.lock();
        try {
            return pd.getNumberOfPages();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Page loadPage(int index) {
        lock.lock();
        try {
            return new PDFPage(this, pd.getPage(index), index);
        } catch (RuntimeException e) {
            lock.unlock();
            throw e;
        }
    }

    @Override
    public void destroy() {
        try {
            locked(() -> {
                pd.close();
                return null;
            });
        } catch (IOException ignored) {
            // nothing is left to release
        }
    }

    public void deletePage(int index) throws IOException {
        locked(() -> {
            pd.removePage(index);
            return null;
        });
    }

    /** The page at position i becomes the page that was at order[i]; pages not named are dropped. */
    public void rearrangePages(int[] order) throws IOException {
        locked(() -> {
            PDPageTree tree = pd.getPages();
            List<PDPage> old = new ArrayList<>();
            tree.forEach(old::add);
            for (PDPage p : old) tree.remove(p);
            for (int i : order) tree.add(old.get(i));
            return null;
        });
    }

    public void insertPage(int at, PDFObject pageObj) throws IOException {
        locked(() -> {
            PDPage page = new PDPage((COSDictionary) pageObj.resolve());
            PDPageTree tree = pd.getPages();
            if (at >= tree.getCount()) tree.add(page);
            else tree.insertBefore(page, tree.get(at));
            return null;
        });
    }

    public PDFObject addPage(Rect mediabox, int rotate, PDFObject resources, Buffer contents) throws IOException {
        COSDictionary page = new COSDictionary();
        page.setItem(COSName.TYPE, COSName.PAGE);
        COSArray box = new COSArray();
        for (float v : new float[] {mediabox.x0, mediabox.y0, mediabox.x1, mediabox.y1}) box.add(new COSFloat(v));
        page.setItem(COSName.MEDIA_BOX, box);
        page.setInt(COSName.ROTATE, rotate);
        page.setItem(COSName.RESOURCES, resources.raw);
        page.setItem(COSName.CONTENTS, addStream(contents).raw);
        return addObject(new PDFObject(page));
    }

    public PDFObject addImage(Image image) throws IOException {
        return addObject(new PDFObject(PDImageXObject.createFromFileByContent(image.file, pd).getCOSObject()));
    }

    public PDFObject addStream(Buffer buffer) throws IOException {
        COSStream stream = pd.getDocument().createCOSStream();
        try (OutputStream out = stream.createOutputStream()) {
            buffer.bytes.writeTo(out);
        }
        return addObject(new PDFObject(stream));
    }

    /** A simple (non-embedded) font by its Standard-14 name; encoding 0 is Latin (WinAnsi). */
    public PDFObject addSimpleFont(Font font, int encoding) {
        COSDictionary f = new COSDictionary();
        f.setItem(COSName.TYPE, COSName.FONT);
        f.setItem(COSName.SUBTYPE, COSName.TYPE1);
        f.setName(COSName.BASE_FONT, font.getName());
        boolean symbolic = font.getName().equals("Symbol") || font.getName().equals("ZapfDingbats");
        if (encoding == 0 && !symbolic) f.setItem(COSName.ENCODING, COSName.WIN_ANSI_ENCODING);
        return addObject(new PDFObject(f));
    }

    public PDFObject newDictionary() {
        return new PDFObject(new COSDictionary());
    }

    public PDFObject newArray() {
        return new PDFObject(new COSArray());
    }

    public PDFObject newName(String name) {
        return new PDFObject(COSName.getPDFName(name));
    }

    /** Gives obj the next object number and returns an indirect reference to it. */
    public PDFObject addObject(PDFObject obj) {
        COSObject ref = new COSObject(obj.resolve(), new COSObjectKey(next, 0));
        added.put(next, ref);
        // PDFBox numbers the objects it writes after the highest known one: keep ours out of its way.
        pd.getDocument().setHighestXRefObjectNumber(next++);
        return new PDFObject(ref);
    }

    public int countObjects() {
        return (int) next;
    }

    public PDFObject newIndirect(int num, int gen) {
        COSObject ref = added.get((long) num);
        return new PDFObject(ref != null ? ref : pd.getDocument().getObjectFromPool(new COSObjectKey(num, gen)));
    }

    public PDFObject getTrailer() {
        return new PDFObject(pd.getDocument().getTrailer());
    }

    /**
     * Writes the whole document. PDFBox writes only the objects reachable from the trailer and keeps
     * each stream's filter, which covers the "garbage" and "compress" options.
     */
    public void save(String path, String options) throws IOException {
        locked(() -> {
            pd.save(new File(path), CompressParameters.NO_COMPRESSION);
            return null;
        });
    }
}
