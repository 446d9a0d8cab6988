/*
 * Installs the page view's pinch and pan handling. awaitEachGesture runs its block again for every
 * new gesture. Each run passes the same shared float states and the viewport size to zoomGesture,
 * so whatever one gesture leaves in them is what the next one starts from.
 */
package com.velnoza.dismantlepdf

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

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
