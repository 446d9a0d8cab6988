/*
 * Robolectric tests that go through the Pages and Fields screens on generated PDFs. They tap real
 * UI nodes and check the outcome through the open engine, not only on screen. One test also holds
 * pdfLock to check that a page rotation waits for a render in progress.
 */
package com.velnoza.dismantlepdf

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PagesAndFieldsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()

    @Before fun setUp() { TestFiles.register() }

    private val state get() = rule.activity.state
    /**
     * !! fails the test at once if no document is open.
     */
    private val engine get() = state.engine!!
    /**
     * Each page becomes its lines joined with ", ". The pages here have one line each, so an image
     * page shows as "".
     */
    private fun texts() = (0 until engine.pageCount).map { p -> engine.textLines(p).joinToString { it.text } }

    @Test fun pagesAreMovedRotatedDeletedAndAnImageBecomesAnA4Page() {
        rule.openPdf(makePdf(File(tmp.root, "doc.pdf"), listOf("uno"), listOf("due"), listOf("tre")))
        rule.onNodeWithText("Pagine").performClick()
        rule.onNodeWithText("3 pagine · tocca per selezionare").assertExists()
        // Thumbnails are the clickable nodes inside the scrollable list, and index i follows page
        // order.
        fun thumb(i: Int) = rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollToIndexAction()))[i]
        thumb(0).performClick()
        rule.onNodeWithText("Sposta →").performClick()
        rule.onNodeWithText("Pagina 2 selezionata").assertExists()
        // Moving the first page one place to the right turns uno, due, tre into due, uno, tre.
        assertEquals(listOf("due", "uno", "tre"), texts())
        val pdf = engine
        // This thread takes the lock before Ruota is tapped. The helper thread reads the page size
        // while still holding the lock, then releases it after 300 ms. The size it sees must still
        // be portrait 612×792, and after join the page is 792×612.
        runBlocking { pdfLock.lock() } // as a thumbnail render does: the rotation waits for it
        var seen: Pair<Float, Float>? = null
        val render = thread { try { Thread.sleep(300); seen = pdf.pageSize(1) } finally { pdfLock.unlock() } }
        rule.onNodeWithText("Ruota").performClick()
        render.join()
        assertEquals(612f to 792f, seen)
        assertEquals(792f to 612f, engine.pageSize(1))
        rule.onNodeWithText("Elimina").performClick()
        assertEquals(listOf("due", "tre"), texts())

        // With page 0 selected, the image page goes in right after it, at index 1.
        thumb(0).performClick()
        // A 300×100 image is wider than tall, so the page it becomes is expected as landscape A4,
        // A4_H wide.
        val wide = makePng(File(tmp.root, "foto.png"), 300, 100)
        rule.onNodeWithText("Immagine").performClick()
        rule.activity.answerPicker(wide.contentUri())
        assertEquals("Immagine inserita come pagina A4", rule.toast())
        assertEquals(listOf("due", "", "tre"), texts())
        assertEquals(A4_H to A4_W, engine.pageSize(1))
    }

    @Test fun fieldsAreListedEditedInPlaceAndSwitched() {
        rule.openPdf(makeFormPdf(File(tmp.root, "modulo.pdf")))
        rule.onNodeWithText("Campi").performClick()
        rule.onNodeWithText("2 campi").assertExists()
        rule.onNodeWithText("privacy").assertExists()
        // The form has a single text input. Its counter then reads 5/10 for the five letters of
        // Mario.
        rule.onNode(hasSetTextAction()).performTextReplacement("Mario")
        rule.onNodeWithText("5/10").assertExists()
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Sì").assertExists()
        // Toggling the checkbox stores "Yes" in the document, while the screen shows "Sì".
        assertEquals(listOf("Mario", "Yes"), engine.formFields().map { it.value })
        val revision = state.revision
        // The back arrow is the first clickable node. Leaving the Fields screen must both switch
        // to the viewer and increase state.revision.
        rule.onAllNodes(hasClickAction()).onFirst().performClick() // the top bar's back arrow
        assertEquals(Screen.Viewer, state.screen)
        assertTrue(state.revision > revision)
    }

    @Test fun aPdfWithoutFieldsSaysSo() {
        rule.openPdf(makePdf(File(tmp.root, "testo.pdf"), listOf("solo testo")))
        rule.onNodeWithText("Campi").performClick()
        rule.onNodeWithText("Nessun campo compilabile in questo PDF").assertExists()
        rule.onNodeWithText("Questo PDF non ha campi AcroForm", substring = true).assertExists()
    }
}
