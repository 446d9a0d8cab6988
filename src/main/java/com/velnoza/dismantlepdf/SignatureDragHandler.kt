/*
 * Moves a signature that is already placed by adding each drag delta to its stored position.
 */
package com.velnoza.dismantlepdf

import androidx.compose.runtime.MutableState

/** Drag firma piazzata: sposta la firma del delta del trascinamento. */
internal class SignatureDragHandler(private val pending: MutableState<PendingSig?>) : (Float, Float) -> Unit {
    override fun invoke(dx: Float, dy: Float) {
        // If nothing is pending, the value stays null. Otherwise only x and y change; page and
        // size are copied unchanged.
        pending.value = pending.value?.let { it.copy(x = it.x + dx, y = it.y + dy) }
    }
}
