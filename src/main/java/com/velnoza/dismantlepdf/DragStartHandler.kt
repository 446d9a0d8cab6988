/*
 * Begins drawing a new field rectangle on page index.
 */
package com.velnoza.dismantlepdf

import androidx.compose.runtime.MutableState

/** Start drag creazione campo. */
internal class DragStartHandler(private val index: Int, private val dragRect: MutableState<DragRect?>) : (Float, Float) -> Unit {
    override fun invoke(x: Float, y: Float) {
        // Start and end corners are both the press point, and the page tag keeps the preview on
        // this page only.
        dragRect.value = DragRect(index, x, y, x, y)
    }
}
