/*
 * End-to-end tests of the viewer screen under Robolectric: each opens a generated PDF from the
 * home screen through the TestFiles provider, drives the UI by text and content description, and
 * checks the result in the PdfEngine held by the activity's AppState. Taps on pages are given in
 * PDF points from the top-left corner and go through tapPage, which waits for the page to render
 * again. The engine is read with !!, so it can only be used after openPdf.
 */
package com.velnoza.dismantlepdf

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.width
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ViewerTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()

    @Before fun setUp() { TestFiles.register() }

    /**
     * Read afresh at each use, so it always gives the engine the state holds at that moment.
     */
    private val engine get() = rule.activity.state.engine!!
    /**
     * Every call writes the same doc.pdf in the temporary folder.
     */
    private fun pdf(vararg pages: List<String>) = makePdf(File(tmp.root, "doc.pdf"), *pages)
    /**
     * Matches by substring, for status text such as 'Pagina 2 di 5', '2.0×' or 'modificato' found
     * inside a longer line.
     */
    private fun subtitle(text: String) = rule.onNodeWithText(text, substring = true)
    /**
     * Buttons such as Compila or Elimina may also be on screen outside the dialog, so only the one
     * inside it is taken; filterToOne fails unless exactly one matches.
     */
    private fun inDialog(text: String) = rule.onAllNodesWithText(text).filterToOne(hasAnyAncestor(isDialog()))

    @Test fun pagesRenderInAScrollingListWithTheirNumbers() {
        rule.openPdf(pdf(listOf("uno"), listOf("due")))
        // '1' is also the text of the clickable node that opens go-to-page, so the page label is
        // the match without a click action.
        rule.onNode(hasText("1") and !hasClickAction()).assertExists()
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
        // Page 2 renders only once scrolled to, so its image is awaited before its label is looked
        // for.
        rule.awaitPage(2)
        rule.onNode(hasText("2") and !hasClickAction()).assertExists()
        subtitle("Pagina 2 di 2").assertExists()
    }

    @Test fun doubleTapZoomsToTwiceAndBackAndPinchNeverGoesBelowOne() {
        rule.openPdf(pdf(listOf("uno")))
        val width = rule.onNodeWithContentDescription("Pagina 1").getBoundsInRoot().width
        rule.onRoot().performTouchInput { doubleClick(center) }
        // One double tap sets the zoom to 2.0, shown with '×'; the second returns to 1, where no
        // '×' is shown at all.
        subtitle("2.0×").assertExists()
        rule.onNodeWithContentDescription("Cerca").performClick()
        rule.onNode(hasSetTextAction()).assertExists()
        rule.onNodeWithContentDescription("Chiudi").performClick()
        rule.onRoot().performTouchInput { doubleClick(center) }
        subtitle("×").assertDoesNotExist()
        // Fingers placed symmetrically about the centre move from ±from to ±to px: the span goes
        // 40→160 (about ×4), then 240→40 (about ÷6), which would end below 1; the page width must
        // then equal the unzoomed width.
        fun pinch(from: Float, to: Float) = rule.onRoot().performTouchInput {
            pinch(center - Offset(from, 0f), center - Offset(to, 0f), center + Offset(from, 0f), center + Offset(to, 0f))
        }
        pinch(20f, 80f)
        subtitle("×").assertExists()
        pinch(120f, 20f)
        subtitle("×").assertDoesNotExist()
        assertEquals(width, rule.onNodeWithContentDescription("Pagina 1").getBoundsInRoot().width)
    }

    @Test fun goToPageClampsToTheDocumentAndScrollsThere() {
        rule.openPdf(pdf(*Array(5) { listOf("pagina ${it + 1}") }))
        // 999 is past the 5 pages and clamps to 5; 0 clamps to 1.
        for ((typed, page) in listOf("999" to 5, "0" to 1)) {
            // The clickable counter shows the current page, 1 at first and 5 after the first jump,
            // so the text matched alternates.
            rule.onNode(hasClickAction() and hasText(if (page == 5) "1" else "5")).performClick()
            rule.onNodeWithText("Vai alla pagina").assertExists()
            rule.onNode(hasSetTextAction()).performTextReplacement(typed)
            rule.onNodeWithText("Vai").performClick()
            subtitle("Pagina $page di 5").assertExists()
        }
    }

    @Test fun searchCountsHitsWrapsAroundAndSaysWhenNothingIsFound() {
        // 'alfa' occurs once on page 1 and twice on page 3 ('Alfa tre', 'e alfa'), so 3 hits means
        // the search ignores case.
        rule.openPdf(pdf(listOf("alfa uno"), listOf("beta"), listOf("Alfa tre", "e alfa")))
        rule.onNodeWithContentDescription("Cerca").performClick()
        fun search(q: String) {
            rule.onNode(hasSetTextAction()).performTextReplacement(q)
            rule.onNode(hasSetTextAction()).performImeAction()
        }
        search("alfa")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("1/3").fetchSemanticsNodes().isNotEmpty() }
        // From hit 1, Precedente wraps to the last hit, 3/3 on page 3, and Successivo from there
        // wraps back to 1/3.
        rule.onNodeWithContentDescription("Precedente").performClick()
        rule.onNodeWithText("3/3").assertExists()
        subtitle("Pagina 3 di 3").assertExists()
        rule.onNodeWithContentDescription("Successivo").performClick()
        rule.onNodeWithText("1/3").assertExists()
        search("omega")
        rule.waitUntil(10_000) { rule.toast() == "Nessun risultato" }
        // No hits gives a toast, and AppState's message is null afterwards.
        assertNull(rule.activity.state.message)
        search("alfa")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("1/3").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Chiudi").performClick()
        rule.onNodeWithContentDescription("Cerca").performClick()
        // After Chiudi, the reopened search shows no counter from the earlier search.
        rule.onNodeWithText("1/3").assertDoesNotExist()
    }

    @Test fun tappingFieldsInViewModeFillsTextAndTogglesCheckBoxes() {
        rule.openPdf(makeFormPdf(File(tmp.root, "modulo.pdf")))
        // (250, 82) lies in the nome field, x 150–350 and y 72–92 from the top; (157, 144) lies in
        // the privacy box, 150–165 × 137–152.
        rule.tapPage(1, 250f, 82f)
        rule.onNodeWithText("Valore").assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("Mario")
        rule.onNodeWithText("OK").performClick()
        rule.tapPage(1, 157f, 144f)
        // Fields come back in the order nome, privacy; one tap turns the box to 'Yes' and a second
        // turns it to 'Off'.
        assertEquals(listOf("Mario", "Yes"), engine.formFields().map { it.value })
        subtitle("modificato").assertExists()
        rule.tapPage(1, 157f, 144f)
        assertEquals("Off", engine.formFields()[1].value)
    }

    @Test fun correctingALineReplacesItAndUndoBringsItBack() {
        // Loads LiberationSans from PDFBox's own resources as a Type 0 font, so the lines carry a
        // font name the correction dialog can report.
        val liberation = { doc: org.apache.pdfbox.pdmodel.PDDocument ->
            PDType0Font.load(doc, PDType0Font::class.java.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"))
        }
        rule.openPdf(makePdf(File(tmp.root, "lettera.pdf"), listOf("Gentile cliente", "Totale 100 euro"), font = liberation))
        rule.onNodeWithText("Correggi").performClick()
        // Baselines lie 80 and 100 pt from the top, 20 pt apart, so (400, 400) hits no line.
        rule.tapPage(1, 400f, 400f)
        assertEquals("Nessun testo in quel punto", rule.toast())
        // (100, 96) is 4 pt above the second baseline and past its start at x 72, so 'Totale 100
        // euro' is picked.
        rule.tapPage(1, 100f, 96f)
        rule.onNodeWithText("Font nativo: LiberationSans", substring = true).assertExists()
        rule.onNodeWithText("Cerca LiberationSans nel telefono").performClick()
        assertTrue(shadowOf(rule.activity).nextStartedActivity.dataString!!.contains("LiberationSans"))
        rule.onNode(hasSetTextAction()).performTextReplacement("Totale 120 euro")
        rule.onNodeWithText("Invia").performClick()
        // The new text is written in Helvetica, reported as a substitute, and only the second line
        // changes.
        assertEquals("Corretto con Helvetica (sostituto)", rule.toast())
        assertEquals(listOf("Gentile cliente", "Totale 120 euro"), engine.textLines(0).map { it.text })
        rule.awaitPage(1)

        rule.onNodeWithText("Annulla").performClick()
        assertEquals("Ultima modifica annullata", rule.toast())
        assertEquals(listOf("Gentile cliente", "Totale 100 euro"), engine.textLines(0).map { it.text })
        // One undo restores the line, and with nothing left to undo, Annulla is disabled.
        rule.onNodeWithText("Annulla").assertIsNotEnabled()
    }

    @Test fun drawingInFormModeCreatesFieldsButATinyDragDoesNot() {
        rule.openPdf(pdf(listOf("Nome:")))
        rule.onNodeWithText("Modulo").performClick()
        val page = rule.onNodeWithContentDescription("Pagina 1")
        // A 60×1 px drag is too small for a field, so no Crea dialog opens.
        page.performTouchInput { swipe(Offset(40f, 150f), Offset(100f, 151f)) }
        rule.onNodeWithText("Crea").assertDoesNotExist()
        var k = 0f
        // k converts px to page points, 612 pt over the node's width; the field's first corner
        // must then lie at (40k, 150k), within 2 pt.
        page.performTouchInput { k = 612f / width; swipe(Offset(40f, 150f), Offset(160f, 190f)) }
        rule.onNodeWithText("Nuovo campo di testo").assertExists()
        rule.onNodeWithText("Crea").performClick()
        assertEquals("Campo «campo» creato", rule.toast())
        val r = engine.fieldRects(0)[0].second
        assertEquals(40f * k, r.x0, 2f)
        assertEquals(150f * k, r.y0, 2f)
        rule.awaitPage(1)
        // Casella switches the drawing tool from text fields to check boxes for the next drag.
        rule.onNodeWithText("Casella").performClick()
        rule.onNodeWithContentDescription("Pagina 1").performTouchInput { swipe(Offset(40f, 250f), Offset(70f, 280f)) }
        rule.onNodeWithText("Nuova casella").assertExists()
        rule.onNodeWithText("Crea").performClick()
        // Default names 'campo' and 'casella', in the order the fields were created.
        assertEquals(listOf("campo" to "text", "casella" to "checkbox"), engine.formFields().map { it.name to it.kind })
    }

    @Test fun inFormModeATappedFieldIsFilledOrDeleted() {
        rule.openPdf(makeFormPdf(File(tmp.root, "modulo.pdf")))
        rule.onNodeWithText("Modulo").performClick()
        rule.tapPage(1, 250f, 82f)
        rule.onNodeWithText("Campo «nome»").assertExists()
        // In Modulo mode, a tap opens a menu for the field instead of filling it at once.
        inDialog("Compila").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Luca")
        rule.onNodeWithText("OK").performClick()
        rule.tapPage(1, 157f, 144f)
        inDialog("Elimina").performClick()
        assertEquals("Campo «privacy» eliminato", rule.toast())
        // Only nome remains, holding the text typed through the menu.
        assertEquals(listOf("nome" to "Luca"), engine.formFields().map { it.name to it.value })
    }

    @Test fun saveSuggestsTheModifiedNameAndWritesACopy() {
        rule.openPdf(makeFormPdf(File(tmp.root, "modulo.pdf")))
        // Salva stays off until an edit makes the document dirty; the tap on the box below is that
        // edit.
        rule.onNodeWithText("Salva").assertIsNotEnabled()
        rule.tapPage(1, 157f, 144f)
        rule.onNodeWithText("Salva").performClick()
        val copy = File(tmp.root, "copia.pdf")
        val request = rule.activity.answerPicker(copy.contentUri())
        // The picker request suggests the opened file's name with _modificato before the
        // extension.
        assertEquals("modulo_modificato.pdf", request.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("Salvato", rule.toast())
        subtitle("modificato").assertDoesNotExist()
        rule.onNodeWithText("Salva").assertIsNotEnabled()
        // The copy is reopened with a new PdfEngine, and the box, the second field, is on there.
        assertEquals("Yes", PdfEngine(copy.absolutePath).formFields()[1].value)

        rule.tapPage(1, 157f, 144f)
        rule.onNodeWithText("Salva").performClick()
        // No folder of that name exists, so the write fails and the toast starts with the error
        // prefix.
        rule.activity.answerPicker(File(tmp.root, "mancante/copia.pdf").contentUri())
        assertTrue(rule.toast()!!.startsWith("Errore salvataggio: "))
    }

    @Test fun backLeavesAnEditingModeFirstThenReturnsHome() {
        rule.openPdf(pdf(listOf("uno")))
        rule.onNodeWithText("Modulo").performClick()
        subtitle("Trascina per disegnare un campo di testo").assertExists()
        // The first Indietro only leaves Modulo mode, bringing the page subtitle back; the second
        // returns home.
        rule.onNodeWithContentDescription("Indietro").performClick()
        subtitle("Pagina 1 di 1").assertExists()
        rule.onNodeWithContentDescription("Indietro").performClick()
        rule.onNodeWithText("Apri PDF").assertExists()
    }
}
