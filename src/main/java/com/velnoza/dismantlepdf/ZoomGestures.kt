/*
 * Installs the page view's pinch and pan handling. awaitEachGesture runs its block again for every
 * new gesture. Each run passes the same shared float states and the viewport size to zoomGesture,
 * so whatever one gesture leaves in them is what the next one starts from.
 */
package com.velnoza.dismantlepdf

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.math.abs

/**
 * Gesti sulla vista pagine: per ogni gesto aggiorna zoom e pan
 * (`zoom`, `renderZoom`, `tx`, `ty`) in base a `formMode` e alla viewport `vw` x `vh`.
 */
suspend fun PointerInputScope.handleZoomGestures(
    formMode: Boolean,
    listState: LazyListState,
    zoom: MutableFloatState,
    renderZoom: MutableFloatState,
    tx: MutableFloatState,
    ty: MutableFloatState,
    vw: Float,
    vh: Float,
) = awaitEachGesture {
    // vw and vh are plain values fixed when this function is called, so a different viewport size
    // only reaches zoomGesture through a new call.
    zoomGesture(formMode, listState, zoom, renderZoom, tx, ty, vw, vh)
}

/**
 * Keeps the zoomed content inside the viewport: for vw = 1000 and z = 2 the x translation stays
 * within [-1000, 0].
 */
internal fun clampPan(z: Float, x: Float, y: Float, vw: Float, vh: Float): Pair<Float, Float> =
    x.coerceIn(vw - vw * z, 0f) to y.coerceIn(vh - vh * z, 0f)

/**
 * One pinch or pan gesture, from the first finger down until the last one is up. Once the fingers
 * have moved past the touch slop, every pointer event changes zoom and pan; a change that another
 * handler already consumed ends the gesture. In form modes the gesture does nothing.
 */
suspend fun AwaitPointerEventScope.zoomGesture(
    formMode: Boolean,
    listState: LazyListState,
    zoomState: MutableFloatState,
    renderZoomState: MutableFloatState,
    txState: MutableFloatState,
    tyState: MutableFloatState,
    vw: Float,
    vh: Float,
) {
    var zoom by zoomState
    var renderZoom by renderZoomState
    var tx by txState
    var ty by tyState
    fun clamp(z: Float, x: Float, y: Float) = clampPan(z, x, y, vw, vh)

    awaitFirstDown(requireUnconsumed = false)
    if (formMode) return
    var slopZoom = 1f
    var slopPan = Offset.Zero
    var pastTouchSlop = false
    do {
        val event = awaitPointerEvent()
        if (event.changes.any { it.isConsumed }) break
        val gestureZoom = event.calculateZoom()
        val pan = event.calculatePan()
        if (!pastTouchSlop) {
            slopZoom *= gestureZoom
            slopPan += pan
            val slop = viewConfiguration.touchSlop
            pastTouchSlop = abs(1 - slopZoom) * event.calculateCentroidSize(useCurrent = false) > slop ||
                slopPan.getDistance() > slop
        }
        if (pastTouchSlop && (gestureZoom != 1f || pan != Offset.Zero)) {
            val centroid = event.calculateCentroid(useCurrent = false)
            val z = (zoom * gestureZoom).coerceAtLeast(1f)
            // Pinching back to 1 resets the pan. At base zoom, vertical finger
            // movement is fed to the list as a raw scroll delta, negated to turn
            // finger movement into scroll direction.
            if (z <= 1f) {
                zoom = 1f
                tx = 0f
                ty = 0f
                listState.dispatchRawDelta(-pan.y)
            } else {
                // Scales the translation about the gesture centroid so the content
                // under the fingers stays put, then adds the pan. From zoom 2 to 3
                // with tx 0 and centroid x 300: f = 1.5 and nx = (0 - 300) * 1.5 +
                // 300 = -150, so content x 150 is still drawn at 300 (150 * 3 -
                // 150).
                val f = z / zoom
                val (nx, ny) = clamp(
                    z,
                    (tx - centroid.x) * f + centroid.x + pan.x,
                    (ty - centroid.y) * f + centroid.y + pan.y
                )
                zoom = z
                tx = nx
                ty = ny
            }
            // renderZoom is updated only here and on double tap, always to the
            // final zoom.
            renderZoom = zoom
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
