/*
 * Robolectric UI tests that launch MainActivity and drive its real Compose tree. They cover the
 * start screen, opening a generated two-page PDF in the viewer, and a picker answer whose content
 * is not a PDF. Each test gets a fresh activity and a temporary folder, and it reads toasts
 * through ShadowToast.
 */
package com.velnoza.dismantlepdf

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Files made in tmp are deleted after each test, so tests do not see each other's files.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Before fun setUp() { TestFiles.register() }

    /** The README's start command: the app as it opens, printed, then checked. */
    @Test fun startsOnHome() {
        println(rule.onRoot().printToString())
        rule.onNodeWithText("DismantlePDF").assertExists()
        rule.onNodeWithText("Apri PDF").assertExists()
    }

    @Test fun opensAPdfInTheViewer() {
        rule.openPdf(makePdf(File(tmp.root, "Report.pdf"), listOf("Uno"), listOf("Due")))
        rule.onNodeWithText("Report.pdf").assertExists()
        // substring = true lets the page indicator carry other text around "Pagina 1 di 2".
        rule.onNodeWithText("Pagina 1 di 2", substring = true).assertExists()
        assertEquals(Screen.Viewer, rule.activity.state.screen)
    }

    @Test fun notAPdfEndsInAMessageOnHome() {
        // The name ends in .pdf but the content is plain text, so the failure must come from
        // parsing, not from the type.
        val notPdf = File(tmp.root, "note.pdf").apply { writeText("just text") }
        rule.onNodeWithText("Apri PDF").performClick()
        rule.activity.answerPicker(notPdf.contentUri())
        // Waiting for idle lets the LaunchedEffect show the toast before the test reads it.
        rule.waitForIdle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Impossibile aprire il PDF"))
        rule.onNodeWithText("Apri PDF").assertExists()
    }
}
