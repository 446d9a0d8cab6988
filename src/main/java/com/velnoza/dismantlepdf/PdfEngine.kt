/*
 * 595.28 × 841.89 points equals 210 × 297 mm at 72 points per inch.
 */
package com.velnoza.dismantlepdf

/** Formato pagina A4 in point PDF (verticale). */
const val A4_W = 595.28f
const val A4_H = 841.89f
