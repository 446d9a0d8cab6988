/*
 * Acts as the switch callback: it writes the field as "1" or "0" through the engine and then sets the
 * remembered checked state.
 */
package com.velnoza.dismantlepdf

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState

internal class FormFieldToggle(
    private val rowScope: RowScope,
    private val checked: MutableState<Boolean>,
    private val engine: PdfEngine,
    private val info: FormFieldInfo,
    private val state: AppState,
    ) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) = with(rowScope) {
        // The switch moves and touch runs only after a successful write; a failure is shown as a
        // message and leaves the switch where it was.
        runCatching { engine.setFieldValue(info, if (v) "1" else "0"); checked.value = v; state.touch() }
            .onFailure { state.message = "Errore: ${it.message}" }
        Unit
    }
}
