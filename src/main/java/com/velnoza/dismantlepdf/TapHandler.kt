/*
 * Turns a tap, in page coordinates, into one action chosen by the current mode. Field lookups and
 * text lines come from engine. The result is written into one of the shared states, such as
 * fillField, pending, editTarget or fieldChoice, or into state.message. Taps that hit nothing
 * change nothing, except in EditText, where the user gets a message.
 */
package com.velnoza.dismantlepdf

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import com.artifex.mupdf.fitz.PDFWidget

/**
 * Tap sulla pagina: la modalità decide l'azione.
 *  - View: toggle checkbox/radio se il tap cade su uno di essi; su un altro
 *    campo ne avvia la compilazione.
 *  - PlaceSignature: il tap piazza la firma, se presente.
 *  - EditText: tap su una riga di testo (bbox) → modifica della riga.
 *  - FormText/FormCheck: tap su un campo esistente → scelta del campo.
 *  - La creazione di un nuovo campo passa dal trascinamento (DragRect),
 *    non dal tap.
 */
internal class TapHandler(
    private val engine: PdfEngine,
    private val index: Int,
    private val itemScope: LazyItemScope,
    private val sigBitmap: Bitmap?,
    private val state: AppState,
    private val mode: MutableState<Mode>,
    private val fillField: MutableState<FormFieldInfo?>,
    private val pending: MutableState<PendingSig?>,
    private val editTarget: MutableState<Pair<Int, TextLineInfo>?>,
    private val fieldChoice: MutableState<FormFieldInfo?>,
) : (Float, Float) -> Unit {
    /**
     * Exactly one branch runs for each tap, and it is chosen by reading mode when the tap happens.
     */
    override fun invoke(xPt: Float, yPt: Float) {
        when (mode.value) {
            Mode.View -> engine.fieldAt(index, xPt, yPt)?.let { f ->
                if (f.type == PDFWidget.TYPE_CHECKBOX || f.type == PDFWidget.TYPE_RADIOBUTTON) {
                    // A field counts as on unless its value is "Off" or blank. The code writes "0"
                    // when it is on and "1" otherwise.
                    val on = !(f.value == "Off" || f.value.isBlank())
                    // If writing the value fails, the message is shown and touch is skipped.
                    runCatching {
                        engine.setFieldValue(f, if (on) "0" else "1")
                        state.touch()
                    }.onFailure { state.message = "Errore: ${it.message}" }
                } else {
                    fillField.value = f
                }
            }
            Mode.PlaceSignature -> sigBitmap?.let {
                val w = 150f
                // The width is fixed at 150, and the height ratio comes from the bitmap. For
                // example, a 600 by 200 bitmap gives 0.333.
                pending.value = PendingSig(index, xPt, yPt, w, it.height.toFloat() / it.width)
            }
            Mode.EditText -> {
                // Each box is grown by 2 on every side, and the first matching line wins. With x0
                // = 10 and x1 = 50, a tap at 51 still hits.
                val line = engine.textLines(index).firstOrNull { l ->
                    xPt >= l.bbox.x0 - 2 && xPt <= l.bbox.x1 + 2 && yPt >= l.bbox.y0 - 2 && yPt <= l.bbox.y1 + 2
                }
                if (line == null) {
                    state.message = "Nessun testo in quel punto"
                } else {
                    editTarget.value = index to line
                }
            }
            Mode.FormText, Mode.FormCheck ->
                engine.fieldAt(index, xPt, yPt)?.let { fieldChoice.value = it }
        }
    }
}
