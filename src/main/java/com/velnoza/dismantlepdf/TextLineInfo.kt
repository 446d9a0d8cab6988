/*
 * Immutable record of one text line's content, bounds, font details, size, baseline and start
 * position.
 */
package com.velnoza.dismantlepdf

import com.artifex.mupdf.fitz.Rect

data class TextLineInfo(
    val text: String,
    val bbox: Rect,
    val fontName: String,
    val rawFontName: String,
    val fontSize: Float,
    val baselineY: Float,
    val startX: Float,
    val isEmbedded: Boolean,
)
