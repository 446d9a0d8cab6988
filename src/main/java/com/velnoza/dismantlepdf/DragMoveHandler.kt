/*
 * Stretches the field rectangle while a drag is in progress.
 */
package com.velnoza.dismantlepdf

import androidx.compose.runtime.MutableState

internal class DragMoveHandler(private val dragRect: MutableState<DragRect?>) : (Float, Float) -> Unit {
    override fun invoke(x: Float, y: Float) {
        // Only the end corner follows the pointer, and nothing happens if no drag was started.
        dragRect.value = dragRect.value?.copy(x1 = x, y1 = y)
    }
}
