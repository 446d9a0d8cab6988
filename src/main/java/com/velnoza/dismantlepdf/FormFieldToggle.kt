/*
 * Acts as the switch callback: it sets the remembered checked state and writes the field as "1" or
 * "0" through the engine.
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
        checked.value = v
        // Write failures are swallowed and touch runs only after a successful write. The switch
        // keeps its new position either way.
        runCatching { engine.setFieldValue(info, if (v) "1" else "0"); state.touch() }
        Unit
    }
}
