/*
 * Checks two app rules directly on Compose state, with no UI: when a finished drag becomes a form
 * field, and how far one undo goes back. The drag test fills a drag state and calls
 * DragEndHandler, which clears the drag and sets the field only for a large enough rectangle. The
 * undo test opens a three-page PDF in AppState through the TestFiles provider, so the provider is
 * registered first.
 */
package com.velnoza.dismantlepdf

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RulesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun onlyDragsWiderThan8AndTallerThan6PointsBecomeFields() {
        val drag = mutableStateOf<DragRect?>(null)
        val field = mutableStateOf<DragRect?>(null)
        val end = DragEndHandler(drag, field)
        // The corners differ by 10 in x but only 5 in y, below the 6 needed, so no field results,
        // yet the drag is still cleared.
        drag.value = DragRect(0, 20f, 20f, 10f, 15f)
        end()
        assertNull(field.value)
        assertNull(drag.value)
        // Now y differs by 7, so the same rectangle becomes the field, even with its second corner
        // above and left of the first.
        drag.value = DragRect(0, 20f, 20f, 10f, 13f)
        end()
        assertEquals(DragRect(0, 20f, 20f, 10f, 13f), field.value)
    }

    @Test fun undoRestoresTheCheckpointOnlyOnce() {
        TestFiles.register()
        val state = AppState(ApplicationProvider.getApplicationContext())
        state.open(makePdf(tmp.newFile("a.pdf"), listOf("uno"), listOf("due"), listOf("tre")).contentUri())
        state.snapshot()
        state.engine!!.deletePage(0)
        state.engine!!.deletePage(0)
        // Both deletions came after one snapshot, so undo returns to its 3 pages and leaves
        // nothing more to undo.
        state.undo()
        assertEquals(3, state.engine!!.pageCount)
        assertFalse(state.canUndo)
        state.engine!!.deletePage(0)
        // No snapshot preceded this deletion, so undo does not bring the page back and 2 pages
        // remain.
        state.undo()
        assertEquals(2, state.engine!!.pageCount)
    }
}
