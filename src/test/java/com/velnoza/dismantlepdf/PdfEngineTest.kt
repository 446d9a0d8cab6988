/*
 * Unit tests of PdfEngine on PDFs generated into a temporary folder. They cover search hit pages
 * and rectangles, reading and rewriting text lines, page rotation, moving, deletion and A4 image
 * pages, image stamps on rotated pages, and form fields. Several results are checked again after
 * save by reopening the file with PdfEngine or PDFBox's Loader.
 */
package com.velnoza.dismantlepdf

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.awt.Color
import org.apache.pdfbox.Loader
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PdfEngineTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * TemporaryFolder.newFile throws if the file already exists, so each test builds at most one
     * engine this way.
     */
    private fun engine(vararg pages: List<String>) = PdfEngine(makePdf(tmp.newFile("in.pdf"), *pages).absolutePath)

    /**
     * The file name includes the size, so one test may make images of different sizes but not two
     * of the same size.
     */
    private fun image(w: Int, h: Int) = makePng(tmp.newFile("img${w}x$h.png"), w, h)

    /**
     * newFile with no name picks a unique file, so the same engine can be saved many times.
     */
    private fun saved(e: PdfEngine) = tmp.newFile().also { e.save(it) }

    @Test fun searchFindsEachHitOnItsPageWhereItIsDrawn() {
        val e = engine(listOf("Alfa beta", "gamma ALFA"), listOf("nulla"), listOf("alfa"))
        val hits = e.findInDocument("alfa")
        // The search ignores case: "Alfa" and "ALFA" on page 0 and "alfa" on page 2 match, while
        // "nulla" does not.
        assertEquals(listOf(0, 0, 2), hits.map { it.page })
        // Lines are drawn at x 72 from y 80 (baseline, top-left origin), 20 pt apart, 12 pt high.
        hits[1].rect.let { r ->
            assertEquals(72f + 6 * 12 * 0.5f, r.x0, 12f)
            // The second line has its baseline at 80 + 20 = 100, so its rect must reach above 97
            // and start above 100 in top-left coordinates.
            assertTrue(r.y0 < 100f && r.y1 > 97f)
        }
        assertTrue(e.findInDocument("delta").isEmpty())
        // A blank query is expected to give no hits.
        assertTrue(e.findInDocument(" ").isEmpty())
    }

    @Test fun textLinesGiveTextFontAndSizeAndReplaceLineRewritesTheLine() {
        val e = engine(listOf("Totale 100 euro", "Firma qui"))
        val line = e.textLines(0).first()
        assertEquals("Totale 100 euro", line.text)
        assertEquals("Helvetica", line.fontName)
        assertEquals(12f, line.fontSize, 0.01f)
        assertEquals(80f, line.baselineY, 0.5f)
        val choice = e.chooseFont(line, "Totale 120 euro")
        // The new text uses only characters already on the line, and the test expects chooseFont
        // to report exact for it.
        assertTrue(choice.exact)
        e.replaceLine(0, line, "Totale 120 euro", choice)
        val after = e.textLines(0).map { it.text }
        assertTrue(after.toString(), "Totale 120 euro" in after && "Firma qui" in after)
        assertFalse(after.toString(), after.any { "100" in it })
        // Reopening the saved file must give the same lines as the engine in memory.
        assertEquals(after, PdfEngine(saved(e).absolutePath).textLines(0).map { it.text })
    }

    @Test fun pagesRotateMoveDeleteAndTakeImagesAsA4() {
        val e = engine(listOf("uno"), listOf("due"), listOf("tre"))
        e.rotatePage(0, 270)
        // A 270° turn swaps Letter's 612×792, and the later 90° adds up to 360, which brings back
        // portrait.
        assertEquals(792f to 612f, e.pageSize(0))
        e.rotatePage(0, 90)
        assertEquals(612f to 792f, e.pageSize(0))
        // After the full turn, the saved page's /Rotate entry must read 0, not 360.
        assertEquals(0, Loader.loadPDF(saved(e)).use { it.getPage(0).cosObject.getInt(COSName.ROTATE) })
        // [0, 2, 1] gives uno, tre, due, and deleting page 0 leaves tre, due.
        e.rearrange(intArrayOf(0, 2, 1))
        e.deletePage(0)
        assertEquals(listOf("tre", "due"), (0 until e.pageCount).map { e.textLines(it).single().text })
        // The 200×100 image goes in at index 1 as a landscape A4 page with no text, which pushes
        // "due" to index 2.
        e.addImageAsA4Page(image(200, 100), 1)
        assertEquals(3, e.pageCount)
        assertEquals(A4_H, e.pageSize(1).first, 0.01f)
        assertEquals(A4_W, e.pageSize(1).second, 0.01f)
        assertTrue(e.textLines(1).isEmpty())
        assertEquals("due", e.textLines(2).single().text)
    }

    @Test fun stampOnARotatedPageLandsUnderTheTap() {
        // Five empty lines place "Firma" on the sixth line, lower on the page, so the rotation
        // moves it to a spot other than the top left.
        val e = engine(listOf("", "", "", "", "", "Firma"))
        e.rotatePage(0, 90)
        val r = e.findInDocument("Firma").single().rect
        val (cx, cy) = (r.x0 + r.x1) / 2 to (r.y0 + r.y1) / 2
        // The 40×20 stamp is centred on the hit's rect, given in the rotated view's coordinates.
        e.stampImage(0, image(40, 20), cx - 20, cy - 10, 40f, 20f)
        val page = Loader.loadPDF(saved(e)).use { PDFRenderer(it).renderImage(0, 1f) }
        // The rendered rotated page is 792 px wide at scale 1, so view points and pixels match one
        // to one.
        assertEquals(792, page.width)
        // The pixel at the tap must be the stamp's red, and the one 40 px below must still be the
        // page's white.
        assertEquals(Color.RED.rgb, page.getRGB(cx.toInt(), cy.toInt()))
        assertEquals(Color.WHITE.rgb, page.getRGB(cx.toInt(), (cy + 40).toInt()))
    }

    @Test fun formFieldsAreAddedFilledAndDeleted() {
        val e = engine(listOf("Nome:"))
        e.addFormField(0, 100f, 100f, 300f, 120f, "nome", PdfEngine.FieldKind.TEXT)
        e.addFormField(0, 100f, 150f, 300f, 170f, "nome", PdfEngine.FieldKind.TEXT)
        e.addFormField(0, 100f, 200f, 115f, 215f, "accetto", PdfEngine.FieldKind.CHECKBOX)
        val fields = e.formFields()
        // A second field named "nome" is stored as "nome_2"; the other names stay as given.
        assertEquals(listOf("nome", "nome_2", "accetto"), fields.map { it.name })
        assertEquals(listOf("text", "text", "checkbox"), fields.map { it.kind })
        e.fieldRects(0)[0].second.let { assertEquals(listOf(100f, 100f, 300f, 120f), listOf(it.x0, it.y0, it.x1, it.y1)) }
        // Point (200, 160) lies in the second field, whose box spans 100 to 300 and 150 to 170.
        assertEquals("nome_2", e.fieldAt(0, 200f, 160f)?.name)

        e.setFieldValue(fields[0], "Mario")
        val box = fields[2]
        // "1" sets the checkbox to an on value other than "Off". Setting "1" again keeps that
        // value, and "0" returns it to "Off", with the text field unchanged.
        e.setFieldValue(box, "1")
        val on = e.formFields()[2].value
        assertNotEquals("Off", on)
        e.setFieldValue(e.formFields()[2], "1")
        assertEquals(on, e.formFields()[2].value)
        e.setFieldValue(e.formFields()[2], "0")
        assertEquals("Off", e.formFields()[2].value)
        assertEquals("Mario", e.formFields()[0].value)

        // deleteFieldAt returns true only when a field contains the point. The AcroForm Fields
        // array in the document must shrink to 2 as well.
        assertTrue(e.deleteFieldAt(0, 200f, 160f))
        assertFalse(e.deleteFieldAt(0, 500f, 500f))
        assertEquals(listOf("nome", "accetto"), e.formFields().map { it.name })
        assertEquals(2, e.doc.getTrailer().get("Root").get("AcroForm").get("Fields").size())
    }

    @Test fun saveThenReopenKeepsEveryEdit() {
        val e = engine(listOf("Vecchio testo"), listOf("due"))
        e.addFormField(0, 100f, 100f, 300f, 120f, "nome", PdfEngine.FieldKind.TEXT)
        e.addFormField(0, 100f, 200f, 115f, 215f, "ok", PdfEngine.FieldKind.CHECKBOX)
        e.setFieldValue(e.formFields()[0], "Anna")
        e.setFieldValue(e.formFields()[1], "1")
        val line = e.textLines(0).single()
        e.replaceLine(0, line, "Nuovo testo", e.chooseFont(line, "Nuovo testo"))
        e.stampImage(1, image(10, 10), 50f, 50f, 20f, 20f)
        e.rotatePage(1, 90)
        // A second save of the same engine is just as complete as the first.
        for (file in listOf(saved(e), saved(e))) {
            val r = PdfEngine(file.absolutePath)
            assertEquals(listOf("Anna", "Yes"), r.formFields().map { it.value })
            assertEquals(listOf("Nuovo testo"), r.textLines(0).map { it.text })
            assertEquals(792f to 612f, r.pageSize(1))
            // The stamped image must be stored in page 1's XObject resources as DmImg0.
            Loader.loadPDF(file).use { assertTrue(it.getPage(1).resources.cosObject.getCOSDictionary(COSName.XOBJECT).containsKey("DmImg0")) }
        }
    }
}
