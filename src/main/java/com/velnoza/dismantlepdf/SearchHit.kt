/*
 * Holds one search match: its page number and MuPDF Rect.
 */
package com.velnoza.dismantlepdf

import com.artifex.mupdf.fitz.Rect

data class SearchHit(val page: Int, val rect: Rect)
