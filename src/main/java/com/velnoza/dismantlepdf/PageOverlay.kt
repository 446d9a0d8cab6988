/*
 * Draws everything layered over one page, scaled by scale. Search highlights come first, then the
 * native form field boxes, then the in-progress field rectangle, and last the movable signature.
 * Later overlays sit on top of earlier ones.
 */
package com.velnoza.dismantlepdf

import android.graphics.Bitmap
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.artifex.mupdf.fitz.Rect

@Composable
internal fun BoxScope.PageOverlay(
    scale: Float,
    pageHits: List<SearchHit>,
    fields: List<Pair<String, Rect>>,
    p: PendingSig?,
    index: Int,
    sigBitmap: Bitmap?,
    currentHit: SearchHit?,
    dragRect: MutableState<DragRect?>,
    pending: MutableState<PendingSig?>,
) {
    // --- highlight
    for (h in pageHits) {
        // Only the hit equal to currentHit gets the stronger colour, so exactly one highlight
        // stands out when the current hit is on this page.
        val active = h == currentHit
        RectOverlay(h.rect, scale, Color(if (active) 0x66F59E0B else 0x40FDE047))
    }
    // --- riquadri campi modulo nativi
    for ((name, r) in fields) {
        // Each native field box is drawn together with its field name.
        RectOverlay(r, scale, Color(0x332563EB), Accent, name)
    }
    // --- campo nuovo trascinato
    dragRect.value?.takeIf { it.page == index }?.let { d ->
        val r = Rect(
            minOf(d.x0, d.x1),
            minOf(d.y0, d.y1),
            maxOf(d.x0, d.x1),
            maxOf(d.y0, d.y1),
        )
        // The corners are ordered with min and max so that dragging up or left still gives a valid
        // rectangle. For example, start (100,80) and end (40,20) give Rect(40,20,100,80).
        RectOverlay(r, scale, Color(0x332563EB), Accent)
    }
    // --- firma piazzata trascinabile
    p?.takeIf { it.page == index && sigBitmap != null }?.let { pend ->
        val onDrag = remember { SignatureDragHandler(pending) }
        // The handler is remembered once and reads pending at call time, so it always moves the
        // current signature. The takeIf above already required sigBitmap to be non-null.
        SignatureOverlay(sigBitmap!!, pend, scale, onDrag)
    }
}
