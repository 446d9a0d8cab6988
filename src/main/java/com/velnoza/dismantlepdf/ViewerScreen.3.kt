/*
 * Draws a pending signature bitmap over a page and lets the user drag it. Page coordinates and
 * width are multiplied by the scale to get pixel size and position. Drag deltas are divided by the
 * scale before going to onDrag, so the caller gets page units back. The caller then updates the
 * values passed in as p to move the overlay.
 */
package com.velnoza.dismantlepdf

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Signature overlay drawn on top of the page: the signature bitmap, its drag handling
// and the four corner handles.
@Composable
private fun BoxScope.SignatureOverlay(
    bmp: Bitmap,
    p: PendingSig,
    scale: Float,
    onDrag: (Float, Float) -> Unit
) {
    val density = LocalDensity.current
    val wPx = p.width * scale
    // Height comes from the width and the ratio: width 100 at scale 2 gives wPx 200, and with
    // ratio 0.5 that gives hPx 100.
    val hPx = p.ratio * wPx
    // The gesture coroutine lives across recompositions, so it reads the newest onDrag from this
    // state instead of keeping the first lambda.
    val latestDrag = androidx.compose.runtime.rememberUpdatedState(onDrag)

    // Position is the signature's center, so shift by half the size.
    val offsetFn: Density.() -> IntOffset = remember(p, scale, wPx, hPx) {
        {
            // With p.x 150, scale 2 and wPx 200, x is 300 − 100 = 200, so the box's left edge sits
            // 100 px left of the scaled center.
            IntOffset(
                x = ((p.x * scale) - (wPx / 2f)).roundToInt(),
                y = ((p.y * scale) - (hPx / 2f)).roundToInt()
            )
        }
    }

    // Drag deltas are reported in page units, not pixels.
    val dragBlock: suspend PointerInputScope.() -> Unit = remember(latestDrag, scale) {
        {
            detectDragGestures { change, drag ->
                change.consume()
                // A 20 px drag at scale 2 reports 10 page units.
                latestDrag.value(drag.x / scale, drag.y / scale)
            }
        }
    }

    Box(
        modifier = Modifier
            .align(Alignment.TopStart)
            .offset(offsetFn)
            .size(with(density) { wPx.toDp() }, with(density) { hPx.toDp() })
            .border(1.5.dp, accent)
            .pointerInput(scale, dragBlock)
    ) {
        androidx.compose.foundation.Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = "Firma",
            modifier = Modifier.fillMaxSize()
        )
        // The corner handles only draw; no gesture is attached to them.
        for (a in listOf(
            Alignment.TopStart,
            Alignment.TopEnd,
            Alignment.BottomStart,
            Alignment.BottomEnd
        )) {
            Box(
                modifier = Modifier
                    .align(a)
                    .size(10.dp)
                    .background(grayCard)
                    .border(1.5.dp, accent)
            )
        }
    }
}
