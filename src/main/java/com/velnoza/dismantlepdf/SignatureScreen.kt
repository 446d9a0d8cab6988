/*
 * Captures the signature: a white pad where a finger draws ink strokes. "Cancella" clears them,
 * and "Salva" (only once something is drawn) writes them, cropped to the ink, as a PNG with a
 * transparent background into the app's files folder; that file becomes state.signatureFile and
 * the viewer comes back. The back arrow returns to the viewer and keeps the saved signature.
 */
package com.velnoza.dismantlepdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * Each stroke is a list of pointer positions in the canvas's pixel space. The finished strokes and
 * the one in progress are both drawn, but only the finished ones enable the buttons and are saved.
 */
@Composable
fun SignatureScreen(state: AppState) {
    val ctx = LocalContext.current
    // A snapshot state list makes add and clear trigger recomposition. That redraws the pad and
    // re-evaluates the enabled flags of both buttons.
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    // The stroke under the finger, added to strokes when the finger lifts.
    var current by remember { mutableStateOf<List<Offset>>(emptyList()) }
    // The width is converted to pixels once and used both for drawing on screen and for
    // saveSignature, so the PNG matches what was drawn. At a density of 2 it is 6 px.
    val inkWidth = with(LocalDensity.current) { 3.dp.toPx() }

    Column(Modifier.fillMaxSize()) {
        TopBar(
            "Firma", "Disegna la firma con il dito",
            navigation = {
                IconButton(onClick = { state.screen = Screen.Viewer }) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Indietro")
                }
            }
        )
        // weight(1f) gives the pad all the height left between the top bar and the 68 dp bottom
        // bar.
        Box(Modifier.weight(1f).fillMaxWidth().background(GrayBg).padding(16.dp)) {
            // The name is fully qualified because android.graphics.Canvas is imported for the
            // bitmap drawing in saveSignature.
            androidx.compose.foundation.Canvas(
                Modifier
                    .fillMaxSize()
                    .background(Color.White, MaterialTheme.shapes.medium)
                    .border(1.dp, GrayLine, MaterialTheme.shapes.medium)
                    .semantics { contentDescription = "Area firma" }
                    .pointerInput(Unit) {
                        // A stroke begins only once the pointer moves past the touch slop, so a
                        // tap with no movement adds nothing. onDragStart seeds the stroke with its
                        // first point, so every stored stroke has at least one point.
                        detectDragGestures(
                            onDragStart = { current = listOf(it) },
                            onDragEnd = { strokes += current; current = emptyList() },
                        ) { change, _ ->
                            change.consume()
                            // The code builds a new list instead of mutating the old one. The
                            // state holds a plain value, and a new list with an extra point is
                            // what makes the pad recompose.
                            current = current + change.position
                        }
                    }
            ) {
                // current is appended so the stroke under the finger shows while it is drawn. When
                // no finger is down it is empty and yields an empty path.
                for (s in strokes + listOf(current)) {
                    val path = androidx.compose.ui.graphics.Path()
                    // The first point starts the path and each later point adds a segment. A
                    // one-point stroke is only a moveTo.
                    s.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
                    drawPath(path, Slate, style = Stroke(inkWidth, cap = StrokeCap.Round, join = StrokeJoin.Round))
                }
            }
        }
        Surface(color = GrayCard, shadowElevation = 8.dp) {
            Row(
                Modifier.fillMaxWidth().height(68.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Clearing removes the finished strokes only; a stroke in progress is kept.
                ToolButton(Icons.Outlined.DeleteOutline, "Cancella", enabled = strokes.isNotEmpty()) { strokes.clear() }
                ToolButton(Icons.Outlined.Check, "Salva", enabled = strokes.isNotEmpty()) {
                    runCatching {
                        // The file name is fixed, so every save overwrites the last signature. The
                        // state is assigned and the screen switched only if saveSignature returns
                        // without throwing.
                        state.signatureFile = saveSignature(File(ctx.filesDir, "firma.png"), strokes, inkWidth)
                        state.screen = Screen.Viewer
                    }.onFailure { state.message = "Errore firma: " + it.message }
                }
            }
        }
    }
}

/** Draws the strokes on a transparent bitmap as large as the ink plus its width, and writes it as PNG. */
private fun saveSignature(file: File, strokes: List<List<Offset>>, inkWidth: Float): File {
    // strokes is non-empty here, because Salva is disabled otherwise, and each stroke has a point,
    // so minOf and maxOf have input. On an empty list they would throw NoSuchElementException.
    val points = strokes.flatten()
    // A margin of one ink width on each side keeps the round caps inside the bitmap. For example,
    // with x from 100 to 300 and inkWidth 6, left is 94 and w = 300 + 6 - 94 = 212.
    val left = points.minOf { it.x } - inkWidth
    val top = points.minOf { it.y } - inkWidth
    // toInt truncates, and coerceAtLeast(1) keeps the size valid for createBitmap, which rejects a
    // width or height of zero.
    val w = (points.maxOf { it.x } + inkWidth - left).toInt().coerceAtLeast(1)
    val h = (points.maxOf { it.y } + inkWidth - top).toInt().coerceAtLeast(1)
    // An ARGB_8888 bitmap starts fully transparent, so only inked pixels are opaque in the PNG.
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    // These paint settings match the Compose stroke used on screen: same colour, width, round caps
    // and joins.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Slate.toArgb()
        style = Paint.Style.STROKE
        strokeWidth = inkWidth
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    val canvas = Canvas(bitmap)
    for (s in strokes) {
        val path = Path()
        // Subtracting left and top moves the ink from the pad's coordinates to the bitmap's
        // origin.
        s.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x - left, p.y - top) else path.lineTo(p.x - left, p.y - top) }
        canvas.drawPath(path, paint)
    }
    // use closes the stream even if compress throws. PNG is lossless, so the quality value of 100
    // has no effect.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
