/*
 * Finishes a field drag and decides whether the drawn rectangle becomes a new field.
 */
package com.velnoza.dismantlepdf

import androidx.compose.runtime.MutableState
import kotlin.math.abs

internal class DragEndHandler(
    private val dragRect: MutableState<DragRect?>,
    private val newField: MutableState<DragRect?>,
) : () -> Unit {
    override fun invoke() {
        val d = dragRect.value
        // The preview is cleared first, so it disappears even when the rectangle is rejected.
        dragRect.value = null
        // Tiny drags are discarded: 10 by 5 fails, 10 by 7 passes. The stored corners may still be
        // unordered.
        if (d != null && abs(d.x1 - d.x0) > 8 && abs(d.y1 - d.y0) > 6) {
            newField.value = d
        }
    }
}
