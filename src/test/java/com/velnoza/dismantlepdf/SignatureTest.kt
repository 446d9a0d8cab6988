/*
 * Runs the whole signature flow through MainActivity under Robolectric: draw a signature with a
 * swipe, save it as an image file, then place it on a page and apply it. Each stage is checked
 * against the AppState behind the activity: the saved file decodes as a bitmap, the screen goes
 * back to the viewer, and applying makes the document dirty and undoable. Last, the engine's
 * output is saved and opened with PDFBox to find the stamped image among the page's resources.
 */
package com.velnoza.dismantlepdf

import android.graphics.BitmapFactory
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.geometry.Offset
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class SignatureTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()

    @Before fun setUp() { TestFiles.register() }

    @Test fun drawnSignatureIsSavedThenStampedWherePlaced() {
        rule.openPdf(makePdf(File(tmp.root, "contratto.pdf"), listOf("Firma:")))
        val state = rule.activity.state
        rule.onNodeWithText("Firma").performClick()
        rule.onNodeWithText("Disegna la firma con il dito").assertExists()
        // Save stays disabled until something is drawn; the swipe below gives the pad its first
        // stroke.
        rule.onNodeWithText("Salva").assertIsNotEnabled()
        rule.onNodeWithContentDescription("Area firma").performTouchInput {
            // The stroke runs from 20 px inside the left edge to 20 px inside the right edge,
            // rising 30 px, over 300 ms.
            swipe(Offset(left + 20, centerY), Offset(right - 20, centerY - 30), 300)
        }
        rule.onNodeWithText("Salva").performClick()
        val sig = state.signatureFile
        assertNotNull(sig)
        assertTrue(BitmapFactory.decodeFile(sig!!.absolutePath).width > 0)
        assertEquals(Screen.Viewer, state.screen)

        // The page image is awaited again after the return from the signature screen, before the
        // toolbar is used.
        rule.awaitPage(1)
        rule.onNodeWithText("Firma").performClick()
        rule.onNodeWithText("Apponi").performClick()
        // The tap lands at the centre of the page's visible part, before the size panel shrinks it.
        val page = rule.onNodeWithContentDescription("Pagina 1").getBoundsInRoot()
        rule.onNodeWithContentDescription("Pagina 1").performTouchInput { click(center) }
        val preview = rule.onNodeWithContentDescription("Firma").getUnclippedBoundsInRoot()
        // The preview's centre must match the page node's centre within 1 px; its unclipped bounds
        // are used, so any part cut off by a parent still counts.
        assertEquals(((page.left + page.right) / 2).value, ((preview.left + preview.right) / 2).value, 1f)
        assertEquals(((page.top + page.bottom) / 2).value, ((preview.top + preview.bottom) / 2).value, 1f)
        rule.onNodeWithText("Applica").performClick()
        rule.waitForIdle()
        assertEquals("Firma apposta", ShadowToast.getTextOfLatestToast())
        assertTrue(state.dirty && state.canUndo)
        val out = tmp.newFile().also { state.engine!!.save(it) }
        Loader.loadPDF(out).use { doc ->
            val res = doc.getPage(0).resources
            assertTrue(res.xObjectNames.any { res.getXObject(it) is PDImageXObject })
            // Beyond some image on the page, the page's XObject dictionary must hold the image
            // under the name DmImg0.
            assertTrue(res.cosObject.getCOSDictionary(COSName.XOBJECT).containsKey("DmImg0"))
        }
    }
}
