/*
 * Draws one PDF page as a card: it reads the page size, renders a bitmap on the IO dispatcher and
 * shows a spinner until the bitmap arrives. The page keeps the page's aspect ratio at the given
 * width. Taps, and drags when enabled, go to handlers with the page width. An optional overlay
 * gets a pixels-per-point scale, and a 1-based page number sits in the corner.
 */
package com.velnoza.dismantlepdf

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renderizza una pagina.
 * `overlay` riceve lo `scale` (px per punto) per disegnare i marcatori sopra il bitmap.
 * `dragEnabled` abilita i gesti di trascinamento sulla pagina.
 */
@Composable
private fun PageView(
    engine: PdfEngine,
    index: Int,
    revision: Int,
    widthDp: Dp,
    renderWidthPx: Int,
    overlay: (@Composable BoxScope.(scale: Float) -> Unit)? = null,
    dragEnabled: Boolean = false,
    onDragStart: (x: Float, y: Float) -> Unit = { _, _ -> },
    onDrag: (x: Float, y: Float) -> Unit = { _, _ -> },
    onDragEnd: () -> Unit = {},
    onTap: (x: Float, y: Float) -> Unit,
) {
    // The size is read again only when the index or revision changes, not on every recomposition.
    val (pw, ph) = remember(index, revision) { engine.pageSize(index) }
    // A new index or revision resets this to null, so the spinner shows until that page's bitmap
    // is ready.
    var bmp by remember(index, revision) { mutableStateOf<Bitmap?>(null) }
    // A change to renderWidthPx alone restarts the render but keeps the old bitmap on screen until
    // the new one replaces it.
    LaunchedEffect(index, revision, renderWidthPx) {
        bmp = withContext(Dispatchers.IO) { renderPageBitmap(engine, index, renderWidthPx) }
    }
    // These hold the newest drag callbacks without making them keys of the drag pointerInput.
    val onDragStartL by rememberUpdatedState(onDragStart)
    val onDragL by rememberUpdatedState(onDrag)
    val onDragEndL by rememberUpdatedState(onDragEnd)
    // This turns page points into pixels. For example, 360.dp at density 2 gives 720 px, and with
    // pw = 612 the scale is about 1.18 px per point.
    val scale = with(LocalDensity.current) { widthDp.toPx() } / pw

    Box(modifier = Modifier.width(widthDp), contentAlignment = Alignment.TopStart) {
        // Carta della pagina: GrayCard con una leggera ombra.
        Surface(
            shape = MaterialTheme.shapes.small,
            color = GrayCard,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp,
        ) {
            Box(
                modifier = Modifier.fillMaxWidth().aspectRatio(pw / ph)
                    .pointerInput(index, revision) {
                        // The block is keyed only on index and revision, so a new onTap alone does
                        // not restart it.
                        tapHandler(pw, onTap)
                    }
                    .then(
                        if (dragEnabled) Modifier.pointerInput(index, revision) {
                            dragHandler(pw, onDragStartL, onDragL, onDragEndL)
                        } else Modifier
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // A local copy lets the delegated state be smart-cast to a non-null Bitmap.
                val current = bmp
                if (current != null) {
                    Image(
                        bitmap = current.asImageBitmap(),
                        contentDescription = "Pagina ${index + 1}",
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    CircularProgressIndicator(color = SlateMuted)
                }
                // The overlay is invoked last so it draws above the bitmap or spinner, inside the
                // same page box.
                overlay?.invoke(this, scale)
            }
        }
        // The label sits in the outer Box, so it is placed at the card's bottom-end corner, on top
        // of the page.
        Text(
            text = "${index + 1}",
            modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
