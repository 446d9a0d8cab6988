/*
 * Places a page rectangle, given as a MuPDF Rect, over a parent Box by multiplying its coordinates
 * by scale to get pixels, then drawing it as a rounded, filled box with an optional label.
 */
package com.velnoza.dismantlepdf

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.artifex.mupdf.fitz.Rect
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

// Draws a filled, optionally bordered rectangle at a scaled position with an optional label.
@Composable
private fun BoxScope.RectOverlay(
    r: Rect,
    scale: Float,
    fill: Color,
    border: Color? = null,
    label: String? = null,
) {
    // Density is needed because offset takes pixels while size takes dp.
    val density = LocalDensity.current
    // Width is clamped to at least one pixel, so a zero-width or inverted rect still shows: x0=10,
    // x1=10 at any scale gives 1.
    val w = ((r.x1 - r.x0) * scale).coerceAtLeast(1f)
    val h = ((r.y1 - r.y0) * scale).coerceAtLeast(1f)
    // Position is measured from the parent's top-left corner and rounded to whole pixels; x0=12.3
    // at scale 2 gives 25.
    Box(
        Modifier
            .align(Alignment.TopStart)
            .offset { IntOffset((r.x0 * scale).roundToInt(), (r.y0 * scale).roundToInt()) }
            .size(with(density) { w.toDp() }, with(density) { h.toDp() })
            .background(fill, RoundedCornerShape(2.dp))
            .then(if (border != null) Modifier.border(1.dp, border, RoundedCornerShape(2.dp)) else Modifier),
        contentAlignment = Alignment.TopStart,
    ) {
        // A null or whitespace-only label draws no text, leaving only the box.
        if (!label.isNullOrBlank()) {
            Text(
                text = label,
                color = accent,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(start = 3.dp),
            )
        }
    }
}
