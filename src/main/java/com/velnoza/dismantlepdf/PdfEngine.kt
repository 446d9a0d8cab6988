/*
 * Opens a PDF with MuPDF and edits it in place: it renders and searches pages, deletes, reorders
 * and rotates them, adds image pages and stamps, rewrites text lines, and adds, fills and removes
 * form fields. Every page operation loads a page, works on it and destroys it, so no page handle
 * outlives one call. Edits that draw on a page first wrap its original content in q/Q, then append
 * new content streams placed through displayToUser, which maps top-left screen points to the
 * page's user space with rotation included. Changes stay in memory until save writes them; close
 * frees the document, after which no other method may be called.
 */
package com.velnoza.dismantlepdf

import android.graphics.Bitmap
import com.artifex.mupdf.fitz.Buffer
import com.artifex.mupdf.fitz.Document
import com.artifex.mupdf.fitz.Font
import com.artifex.mupdf.fitz.Image
import com.artifex.mupdf.fitz.Matrix
import com.artifex.mupdf.fitz.PDFDocument
import com.artifex.mupdf.fitz.PDFObject
import com.artifex.mupdf.fitz.PDFPage
import com.artifex.mupdf.fitz.PDFWidget
import com.artifex.mupdf.fitz.Point
import com.artifex.mupdf.fitz.Quad
import com.artifex.mupdf.fitz.Rect
import com.artifex.mupdf.fitz.StructuredTextWalker
import com.artifex.mupdf.fitz.android.AndroidDrawDevice
import java.io.File
import java.util.Locale

// 595.28 × 841.89 points equals 210 × 297 mm at 72 points per inch.
/** Formato pagina A4 in point PDF (verticale). */
const val A4_W = 595.28f
const val A4_H = 841.89f

/** Thin wrapper over MuPDF: render, edit (reescrito), forms, and save. */
class PdfEngine(path: String) : AutoCloseable {
    /**
     * Opening fails with a cast error if the path does not open as a PDF document.
     */
    val doc: PDFDocument = Document.openDocument(path) as PDFDocument
    val pageCount: Int get() = doc.countPages()

    /**
     * Holds every widget dictionary built by addFormField for as long as the engine lives.
     */
    private val keepAlive = ArrayList<PDFObject>()

    /**
     * Loads the page, runs block on it and destroys the page in finally, even when block throws;
     * the block's result is passed through.
     */
    private inline fun <T> withPage(index: Int, block: (PDFPage) -> T): T {
        val page = doc.loadPage(index) as PDFPage
        try { return block(page) } finally { page.destroy() }
    }

    /** Tamaño de página en puntos (ancho y alto). */
    fun pageSize(index: Int): Pair<Float, Float> {
        // Width and height come from the page bounds, so a 612 by 792 point page gives (612, 792).
        val page = doc.loadPage(index)
        try {
            val b = page.getBounds()
            return (b.x1 - b.x0) to (b.y1 - b.y0)
        } finally {
            page.destroy()
        }
    }

    fun render(index: Int, widthPx: Int): Bitmap {
        val page = doc.loadPage(index)
        try {
            val b = page.getBounds()
            // Scale maps page width to the requested pixel width: a 612 point page at 1224 px
            // gives scale 2, and height scales by the same factor.
            val scale = widthPx / (b.x1 - b.x0)
            return AndroidDrawDevice.drawPage(page, Matrix.Scale(scale))
        } finally { page.destroy() }
    }

    fun search(pageIndex: Int, needle: String): List<Rect> {
        // A blank needle returns no hits without loading the page.
        if (needle.isBlank()) return emptyList()
        val page = doc.loadPage(pageIndex)
        try {
            val hits = page.search(needle)
            // Each hit may span several quads (for example, across a line break); all of them
            // become separate rectangles in one flat list.
            return hits.flatMap { quads -> quads.map { it.toRect() } }
        } finally { page.destroy() }
    }

    /** Every hit of needle on every page, in page order. */
    fun findInDocument(needle: String): List<SearchHit> =
        (0 until pageCount).flatMap { p -> search(p, needle).map { SearchHit(p, it) } }

    // ---- Páginas ----
    fun deletePage(index: Int) = doc.deletePage(index)
    fun rearrange(order: IntArray) = doc.rearrangePages(order)
    /**
     * Adds deltaDeg to the page's Rotate value, treating a missing or non-integer value as 0.
     */
    fun rotatePage(index: Int, deltaDeg: Int) = withPage(index) { page ->
        val obj = page.getObject()
        val cur = if (obj.get("Rotate").isInteger()) obj.get("Rotate").asInteger() else 0
        // The double modulo keeps the result in 0..359 for negative sums: 0 plus -90 gives -90 %
        // 360 = -90, plus 360, mod 360 = 270.
        obj.put("Rotate", ((cur + deltaDeg) % 360 + 360) % 360)
    }

    // ---- Image -> A4 page ----
    fun addImageAsA4Page(imageFile: File, at: Int = pageCount) {
        val img = Image(imageFile.absolutePath)
        // Landscape images get a landscape A4 page (points); square or portrait images get
        // portrait.
        val (pw, ph) = if (img.width > img.height) A4_H to A4_W else A4_W to A4_H
        val margin = 28f
        // Example: a 1000x500 image on landscape A4 fits into 785.89x539.28, scale min(0.786,
        // 1.079) = 0.786, so it is drawn at 785.89x392.94 and centered at x 28, y 101.17.
        val (w, h) = fit(img.width.toFloat(), img.height.toFloat(), pw - 2 * margin, ph - 2 * margin)
        val x = (pw - w) / 2
        val y = (ph - h) / 2

        val imgObj = doc.addImage(img)
        val xobj = doc.newDictionary().apply { put("Im0", imgObj) }
        val res = doc.newDictionary().apply { put("XObject", xobj) }
        val content = Buffer().apply {
            // The cm operator scales the unit image square to w by h and moves it to x, y, so the
            // image fills exactly the fitted area.
            writeLine(String.format(Locale.US, "q %.2f 0 0 %.2f %.2f %.2f cm /Im0 Do Q", w, h, x, y))
        }
        // Builds a page whose only resource is the image named Im0 and whose content draws it,
        // then inserts it at position at (default: after the last page).
        val pageObj = doc.addPage(Rect(0f, 0f, pw, ph), 0, res, content)
        doc.insertPage(at, pageObj)
    }

    // ---- Sellar imagen sobre página existente (coordenadas de pantalla) ----
    fun stampImage(pageIndex: Int, imageFile: File, x: Float, y: Float, w: Float, h: Float) =
        withPage(pageIndex) { page ->
            val pageObj = page.getObject()
            // Wrapping the old content first keeps its graphics state from changing how the stamp
            // is drawn.
            isolateOriginalContent(pageObj)

            val imgObj = doc.addImage(Image(imageFile.absolutePath))
            val res = ensureDict(pageObj, "Resources")
            val xobj = ensureDict(res, "XObject")
            // Picks the first free name DmImg0, DmImg1, ... so repeated stamps never overwrite an
            // earlier image resource.
            var n = 0; while (!xobj.get("DmImg$n").isNull()) n++
            val name = "DmImg$n"
            xobj.put(name, imgObj)

            // Display rect (y hacia abajo) -> mapeado a user-space en rotación.
            val img = floatArrayOf(w, 0f, 0f, -h, x, y + h)
            // The image matrix maps the unit square to the screen rectangle with y growing
            // downward: unit (0,0) lands at (x, y+h), the bottom-left corner; multiplying by
            // displayToUser then moves it into user space.
            val m = mul(img, displayToUser(pageObj))

            val buf = Buffer().apply {
                writeLine(String.format(Locale.US,
                    "\nq %.4f %.4f %.4f %.4f %.3f %.3f cm /%s Do Q\n",
                    m[0], m[1], m[2], m[3], m[4], m[5], name))
            }
            // The stamp is appended after the existing content, so it draws on top.
            appendContent(pageObj, doc.addStream(buf))
        }

    /** CTM para convertir coords de pantalla a user-space, rotación incluida. */
    private fun displayToUser(pageObj: PDFObject): FloatArray {
        // CropBox wins over MediaBox when it is an array, because the visible area is what screen
        // coordinates refer to.
        val box = pageObj.get("CropBox").let { if (it.isArray()) it else pageObj.get("MediaBox") }
        // Taking min and max per axis makes the box usable even when its corners are stored in
        // reverse order.
        val bx0 = minOf(box.get(0).asFloat(), box.get(2).asFloat())
        val by0 = minOf(box.get(1).asFloat(), box.get(3).asFloat())
        val bx1 = maxOf(box.get(0).asFloat(), box.get(2).asFloat())
        val by1 = maxOf(box.get(1).asFloat(), box.get(3).asFloat())
        // Rotate is normalized to 0..359; values other than 90, 180 and 270 fall through to the
        // unrotated mapping.
        val rot = if (pageObj.get("Rotate").isInteger())
            ((pageObj.get("Rotate").asInteger() % 360) + 360) % 360 else 0
        // For an unrotated 612x792 box from the origin, the result is [1 0 0 -1 0 792], so screen
        // point (100, 50) becomes user point (100, 742).
        return when (rot) {
            90 -> floatArrayOf(0f, 1f, 1f, 0f, bx0, by0)
            180 -> floatArrayOf(-1f, 0f, 0f, 1f, bx1, by0)
            270 -> floatArrayOf(0f, -1f, -1f, 0f, bx1, by1)
            else -> floatArrayOf(1f, 0f, 0f, -1f, bx0, by1)
        }
    }

    /** Multiplica CTM [a b c d e f]: r = a · b (a aplicado primero). */
    private fun mul(a: FloatArray, b: FloatArray) = floatArrayOf(
        a[0] * b[0] + a[1] * b[2], a[0] * b[1] + a[1] * b[3],
        a[2] * b[0] + a[3] * b[2], a[2] * b[1] + a[3] * b[3],
        a[4] * b[0] + a[5] * b[2] + b[4], a[4] * b[1] + a[5] * b[3] + b[5],
    )

    /** Envuelve el contenido original con q ... Q para no sangrar su estado gráfico. */
    private fun isolateOriginalContent(pageObj: PDFObject) {
        // The DmIsolated marker makes this idempotent, so repeated edits wrap the original content
        // only once.
        if (!pageObj.get("DmIsolated").isNull()) return
        val c = pageObj.get("Contents")
        val arr = doc.newArray()
        // Content is rebuilt as [q, original streams..., Q]; a single stream or an array of
        // streams are both kept in order, and a page with no content gets just q and Q.
        arr.push(doc.addStream(Buffer().apply { writeLine("q") }))
        when {
            c.isArray() -> for (i in 0 until c.size()) arr.push(c.get(i))
            !c.isNull() -> arr.push(c)
        }
        // The leading newline keeps Q from joining the last token of the previous stream.
        arr.push(doc.addStream(Buffer().apply { writeLine("\nQ") }))
        pageObj.put("Contents", arr)
        pageObj.put("DmIsolated", true)
    }

    // =========================================================================
    // EDIT — parse estructurado (MuPDF) + reescritura por redacción y reemisión
    // =========================================================================
    fun textLines(pageIndex: Int): List<TextLineInfo> {
        val out = ArrayList<TextLineInfo>()
        val page = doc.loadPage(pageIndex)
        try {
            val st = page.toStructuredText("preserve-whitespace")
            st.walk(object : StructuredTextWalker {
                // Walker state is reset at each beginLine and filled by onChar, so it always
                // describes the current line only.
                var sb = StringBuilder(); var font: Font? = null; var size = 0f
                var baseline = 0f; var startX = 0f; var bbox: Rect? = null

                override fun beginTextBlock(bbox: Rect?) {}
                override fun beginLine(bbox: Rect?, wmode: Int, dir: Point?) {
                    sb = StringBuilder(); font = null; this.bbox = null
                }
                override fun onChar(c: Int, origin: Point, f: Font, s: Float, q: Quad) {
                    // Only the first character sets font, size, baseline and start point; later
                    // characters with other fonts or sizes do not change them.
                    if (font == null) { font = f; size = s; baseline = origin.y; startX = origin.x }
                    sb.appendCodePoint(c)
                    val r = q.toRect()
                    bbox = bbox?.let {
                        Rect(minOf(it.x0, r.x0), minOf(it.y0, r.y0), maxOf(it.x1, r.x1), maxOf(it.y1, r.y1))
                    } ?: r
                }
                override fun endLine() {
                    // A line with no characters has no font and is skipped, as is a line that is
                    // blank after trimming trailing whitespace.
                    val f = font ?: return
                    val t = sb.toString().trimEnd()
                    if (t.isBlank()) return
                    val raw = f.name ?: "?"
                    out += TextLineInfo(
                        t,
                        bbox!!,
                        cleanFontName(raw),
                        raw,
                        size,
                        baseline,
                        startX,
                        // Subconjunto incrustado o fuente fuera de las Standard-14.
                        (raw.length > 7 && raw[6] == '+') || !isStandard14(cleanFontName(raw)),
                    )
                }
                override fun endTextBlock() {}
                override fun onImageBlock(bbox: Rect?, transform: Matrix?, image: Image?) {}
                override fun beginStruct(std: String?, raw: String?, idx: Int) {}
                override fun endStruct() {}
                override fun onVector(bbox: Rect?, info: StructuredTextWalker.VectorInfo?, argb: Int) {}
            })
        } finally { page.destroy() }
        return out
    }

    /** Tapa la línea original (redacción + texto nuevo). */
    fun replaceLine(pageIndex: Int, line: TextLineInfo, newText: String, choice: FontChoice) {
        withPage(pageIndex) { page ->
            // Borra el texto antiguo mediante una anotación de redacción.
            val r = Rect(
                line.bbox.x0 - 0.5f, line.bbox.y0 - 0.5f,
                line.bbox.x1 + 0.5f, line.bbox.y1 + 0.5f
            )
            val redact = page.createAnnotation(12) // anotación de redacción
            redact.setRect(r)
            redact.update()
            // The redaction is applied at once, so the old glyphs are removed from the page
            // content before the new text is written.
            page.applyRedactions(false, 0) // sin tocar imágenes

            val pageObj = page.getObject()
            isolateOriginalContent(pageObj)

            val res = ensureDict(pageObj, "Resources")
            val fonts = ensureDict(res, "Font")
            // The resource name comes from the font label's hash as an unsigned decimal, so the
            // same label always reuses one font entry instead of adding a new one.
            val fontRes = "DmF" + choice.label.hashCode().toUInt().toString()
            if (fonts.get(fontRes).isNull()) {
                fonts.put(fontRes, doc.addSimpleFont(Font(choice.label), 0))
            }

            val text = pdfEscape(newText)
            // The text matrix flips y like the image stamp, so text stays upright after the
            // screen-to-user mapping; its origin is the line's start x and baseline.
            val tm = mul(floatArrayOf(1f, 0f, 0f, -1f, line.startX, line.baselineY), displayToUser(pageObj))

            val buf = Buffer().apply {
                writeLine(String.format(Locale.US,
                    "\nq BT /%s %.2f Tf %.4f %.4f %.4f %.4f %.3f %.3f Tm (%s) Tj ET Q\n",
                    fontRes, line.fontSize, tm[0], tm[1], tm[2], tm[3], tm[4], tm[5], text))
            }
            appendContent(pageObj, doc.addStream(buf))
        }
    }

    /** Elige fuente Standard-14 para reemitir, preservando estilo negrita/cursiva. */
    fun chooseFont(line: TextLineInfo, newText: String): FontChoice {
        val clean = line.fontName
        val n = clean.lowercase()
        // Bold and italic are detected by substring in the cleaned name, so Arial-BoldItalicMT
        // yields both.
        val bold = n.contains("bold")
        val italic = n.contains("italic") || n.contains("oblique")
        if (isStandard14(clean)) return FontChoice(clean, true)

        val base = when {
            n.contains("arial") || n.contains("helvetica") -> "Helvetica"
            n.contains("times") -> "Times-Roman"
            n.contains("courier") -> "Courier"
            // Example: Arial-BoldMT matches arial and bold and becomes Helvetica-Bold; an unknown
            // family falls back to Helvetica with its style kept.
            n.contains("calibri") || n.contains("carlito") -> "Helvetica"
            n.contains("cambria") || n.contains("caladea") -> "Times-Roman"
            else -> null
        }.let { styled(it ?: "Helvetica", bold, italic) }
        return FontChoice(base, false)
    }

    /**
     * Adds the bold/italic suffix for the three families that have Standard-14 variants; any other
     * base is returned unchanged.
     */
    private fun styled(base: String, bold: Boolean, italic: Boolean): String = when (base) {
        "Helvetica" -> when {
            bold && italic -> "Helvetica-BoldOblique"; bold -> "Helvetica-Bold"
            italic -> "Helvetica-Oblique"; else -> base }
        "Times-Roman" -> when {
            bold && italic -> "Times-BoldItalic"; bold -> "Times-Bold"
            italic -> "Times-Italic"; else -> base }
        "Courier" -> when {
            bold && italic -> "Courier-BoldOblique"; bold -> "Courier-Bold"
            italic -> "Courier-Oblique"; else -> base }
        else -> base
    }

    // =========================================================================
    // FORMS — detección + campos NUEVOS (runtime)
    // =========================================================================
    fun formFields(): List<FormFieldInfo> {
        // Lists widgets on every page in page order; index is the widget's position in that page's
        // getWidgets list, which setFieldValue later uses to find it again.
        val out = ArrayList<FormFieldInfo>()
        for (p in 0 until pageCount) {
            val page = doc.loadPage(p) as PDFPage
            try {
                page.getWidgets()?.forEachIndexed { i, w ->
                    val t = w.getObject().get("T")
                    // The name is the field's T string if present, otherwise the widget label,
                    // otherwise a 1-based placeholder such as Campo 3.
                    val name = if (t.isString()) t.asString()
                    else w.getLabel().takeUnless { it.isNullOrBlank() } ?: "Campo ${i + 1}"
                    out += FormFieldInfo(p, i, name, w.getFieldType(), w.getValue().orEmpty(), w.getMaxLen())
                }
            } finally { page.destroy() }
        }
        return out
    }

    /**
     * Returns whatever update reports after the change.
     */
    fun setFieldValue(field: FormFieldInfo, value: String): Boolean =
        withPage(field.page) { page ->
            val w = page.getWidgets()[field.index]
            when (w.getFieldType()) {
                PDFWidget.TYPE_CHECKBOX, PDFWidget.TYPE_RADIOBUTTON -> {
                    // A checkbox or radio counts as on for 1 or true in any case; the widget is
                    // toggled only when that differs from its current state, where a missing value
                    // counts as Off.
                    val on = value == "1" || value.equals("true", ignoreCase = true)
                    val curOn = (w.getValue() ?: "Off") != "Off"
                    if (on != curOn) w.toggle()
                }
                else -> w.setTextValue(value)
            }
            w.update()
        }

    /**
     * Añade un campo NUEVO (widget de campo terminal + registro en /AcroForm /Fields)
     * con coordenadas en pantalla (origen arriba-izquierda).
     */
    fun addFormField(
        pageIndex: Int, x0: Float, y0: Float, x1: Float, y1: Float, name: String,
        kind: FieldKind,
    ) {
        // Screen corners are mapped through the page's rotation-aware matrix, and min/max rebuild
        // a normal rectangle whatever the rotation, because the mapped corners can swap order.
        val pageObj = withPage(pageIndex) { page -> page.getObject() }
        val m = displayToUser(pageObj)
        fun apply(x: Float, y: Float) = floatArrayOf(m[0]*x + m[2]*y + m[4], m[1]*x + m[3]*y + m[5])
        val p01 = apply(x0, y0); val p02 = apply(x1, y1)
        val rect = Rect(minOf(p01[0], p02[0]), minOf(p01[1], p02[1]),
                        maxOf(p01[0], p02[0]), maxOf(p01[1], p02[1]))

        // Creates AcroForm, Fields, DR and its Helv font when they are missing, and sets
        // NeedAppearances so viewers can build field appearances.
        val root = doc.getTrailer().get("Root")
        val acro = ensureDict(root, "AcroForm")
        val fields = ensureArray(acro, "Fields")
        acro.put("NeedAppearances", true)
        if (acro.get("DA").isNull()) acro.put("DA", "/Helv 10 Tf 0 g")
        val dr = ensureDict(acro, "DR")
        val drFonts = ensureDict(dr, "Font")
        if (drFonts.get("Helv").isNull())
            drFonts.put("Helv", doc.addSimpleFont(Font("Helvetica"), 0))

        var fname = name.ifBlank { "campo" }; var i = 2
        // A taken name gets a numeric suffix starting at 2: if x and x_2 exist, the field becomes
        // x_3.
        while (existingFieldNames().contains(fname)) fname = "${name.ifBlank { "campo" }}_${i++}"

        val w = doc.newDictionary()
        w.put("Type", doc.newName("Annot"))
        w.put("Subtype", doc.newName("Widget"))
        w.put("T", fname)
        w.put("Rect", rect)
        // Flag value 4 marks the annotation as printable.
        w.put("F", 4)
        w.put("P", pageObj)
        val mk = doc.newDictionary(); val bc = doc.newArray()
        when (kind) {
            FieldKind.TEXT -> {
                w.put("FT", doc.newName("Tx"))
                w.put("DA", "/Helv 10 Tf 0 g"); w.put("V", "")
                bc.push(0.55f); bc.push(0.55f); bc.push(0.6f)
            }
            FieldKind.CHECKBOX -> {
                w.put("FT", doc.newName("Btn"))
                w.put("V", doc.newName("Off")); w.put("AS", doc.newName("Off"))
                // Checkboxes start Off and show their mark with the ZapfDingbats font, which is
                // added to DR once.
                w.put("DA", "/ZaDb 0 Tf 0 g"); mk.put("CA", "4")
                bc.push(0f); bc.push(0f); bc.push(0f)
                if (drFonts.get("ZaDb").isNull())
                    drFonts.put("ZaDb", doc.addSimpleFont(Font("ZapfDingbats"), 0))
            }
        }
        mk.put("BC", bc); w.put("MK", mk)
        val bs = doc.newDictionary(); bs.put("W", 1); bs.put("S", doc.newName("S")); w.put("BS", bs)
        doc.addObject(w); keepAlive.add(w)
        // The indirect reference uses the last object number, the slot addObject has just filled.
        val ref = doc.newIndirect(doc.countObjects() - 1, 0)

        // The same reference goes into the page's Annots and into AcroForm Fields, so the widget
        // is both visible on the page and listed as a form field.
        ensureArray(pageObj, "Annots").push(ref)
        fields.push(ref)
        // Recarga la página para que incluya el widget nuevo y regenera apariencias.
        withPage(pageIndex) { fresh ->
            fresh.getWidgets()?.forEach { runCatching { it.update() } }
            fresh.update()
        }
    }

    /** Borra el widget de campo que contiene el punto en este pageIndex. */
    fun deleteFieldAt(pageIndex: Int, x: Float, y: Float): Boolean =
        withPage(pageIndex) { page ->
            page.getWidgets()?.firstOrNull { w ->
                val r = w.getRect(); x >= r.x0 && x <= r.x1 && y >= r.y0 && y <= r.y1
            }?.let { w ->
                val obj = w.getObject()
                // Quitar de /AcroForm/Fields
                val fields = doc.getTrailer().get("Root").get("AcroForm").get("Fields")
                if (fields.isArray()) {
                    val keep = doc.newArray()
                    // Field entries are matched by their string form, and the Fields array is
                    // rebuilt without the matching ones.
                    val target = obj.toString()
                    for (i in 0 until fields.size())
                        if (fields.get(i).toString() != target) keep.push(fields.get(i))
                    doc.getTrailer().get("Root").get("AcroForm").put("Fields", keep)
                }
                page.deleteAnnotation(w)
                page.update()
                true
            } ?: false
        }

    /** Rects (coordenadas pantalla) de todos los widgets de una página, para pintar. */
    fun fieldRects(pageIndex: Int): List<Pair<String, Rect>> = withPage(pageIndex) { page ->
        page.getWidgets()?.map { w ->
            val t = w.getObject().get("T")
            (if (t.isString()) t.asString() else "") to w.getRect()
        } ?: emptyList()
    }

    /** Widget bajo un punto (coords de pantalla), o null. */
    fun fieldAt(pageIndex: Int, x: Float, y: Float): FormFieldInfo? =
        withPage(pageIndex) { page ->
            page.getWidgets()?.forEachIndexed { i, w ->
                val r = w.getRect()
                // Edges count as inside; the first widget in list order that contains the point
                // wins.
                if (x >= r.x0 && x <= r.x1 && y >= r.y0 && y <= r.y1) {
                    val t = w.getObject().get("T")
                    val name = if (t.isString()) t.asString()
                    else w.getLabel().takeUnless { it.isNullOrBlank() } ?: "Campo ${i + 1}"
                    return@withPage FormFieldInfo(pageIndex, i, name, w.getFieldType(), w.getValue().orEmpty())
                }
            }
            null
        }

    /**
     * Walks every page's widgets, so the cost grows with the document size.
     */
    private fun existingFieldNames(): Set<String> =
        formFields().map { it.name }.toSet()

    // ---- helpers ----
    private fun ensureArray(parent: PDFObject, key: String): PDFObject {
        val a = parent.get(key)
        if (a.isArray()) return a
        val na = doc.newArray(); parent.put(key, na); return na
    }

    /**
     * MuPDF options: collect unused objects and compress streams on write.
     */
    fun save(target: File) { doc.save(target.absolutePath, "garbage=1,compress=yes") }
    override fun close() { doc.destroy() }

    /**
     * Same as ensureArray but for dictionaries; any non-dictionary value under key is replaced.
     */
    private fun ensureDict(parent: PDFObject, key: String): PDFObject {
        val d = parent.get(key)
        if (d.isDictionary()) return d
        val nd = doc.newDictionary(); parent.put(key, nd); return nd
    }

    /**
     * Adds a stream after the existing content in all three shapes: append to an array, set when
     * missing, or turn a single stream into a two-element array.
     */
    private fun appendContent(pageObj: PDFObject, stream: PDFObject) {
        val c = pageObj.get("Contents")
        when {
            c.isArray() -> c.push(stream)
            c.isNull() -> pageObj.put("Contents", stream)
            else -> { val arr = doc.newArray(); arr.push(c); arr.push(stream); pageObj.put("Contents", arr) }
        }
    }

    /**
     * Uniform scale that fits both limits without changing the aspect ratio; both results reach
     * the limit on at least one side.
     */
    private fun fit(w: Float, h: Float, maxW: Float, maxH: Float): Pair<Float, Float> {
        val s = minOf(maxW / w, maxH / h); return (w * s) to (h * s)
    }

    /**
     * Escapes the backslash first so the backslashes added for parentheses are not doubled: a(b)
     * becomes a\(b\).
     */
    private fun pdfEscape(s: String) =
        s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")

    /**
     * TEXT builds a Tx field with an empty value; CHECKBOX builds a Btn field that starts Off.
     */
    enum class FieldKind { TEXT, CHECKBOX }

    companion object {
        /**
         * The fourteen standard PDF font names; the match is exact and case-sensitive.
         */
        private val STD14 = setOf(
            "Helvetica","Helvetica-Bold","Helvetica-Oblique","Helvetica-BoldOblique",
            "Times-Roman","Times-Bold","Times-Italic","Times-BoldItalic",
            "Courier","Courier-Bold","Courier-Oblique","Courier-BoldOblique","Symbol","ZapfDingbats")
        fun isStandard14(name: String): Boolean = name in STD14
        /**
         * Drops a subset tag: ABCDEF+Arial-BoldMT becomes Arial-BoldMT; names without a plus at
         * index 6 are returned unchanged.
         */
        fun cleanFontName(raw: String): String =
            if (raw.length > 7 && raw[6] == '+') raw.substring(7) else raw
    }
}
