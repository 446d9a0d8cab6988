/*
 * Shows the open document's pages as a grid of thumbnails and lets the user select one page to
 * move, rotate, delete, or insert an image after it. Selection is a local index, where -1 means
 * nothing is selected. Every edit goes to the engine and then calls state.touch(). Thumbnails are
 * keyed on state.revision, so each change of revision discards them and renders them again.
 * Rendering runs on the IO dispatcher behind the shared pdfLock, and each edit waits for that lock
 * too, so it never changes the engine under a running render.
 */
package com.velnoza.dismantlepdf

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.RotateRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Vista pagine: griglia delle miniature, selezione singola, e azioni per manipolare
 * le pagine (spostare, ruotare, eliminare) oltre a inserire un'immagine convertita
 * in pagina A4. La toolbar in basso contiene le azioni sul documento (alcune
 * agiscono sulla pagina selezionata).
 */
@Composable
fun PagesScreen(state: AppState) {
    // With no engine the screen switches to Home and returns before drawing anything.
    val engine = state.engine ?: run { state.screen = Screen.Home; return }
    val ctx = LocalContext.current
    var selected by remember { mutableIntStateOf(-1) }
    // Read once per composition and used for both the grid size and the toolbar bounds checks.
    val count = engine.pageCount

    // The picked image is copied to a cache file first because addImageAsA4Page takes a File, not
    // a content URI.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Any failure lands in state.message instead of crashing the screen. That includes a
            // null stream hitting the !!, a copy error or an engine error. The copy is deleted
            // either way.
            val tmp = File(ctx.cacheDir, "img_${System.currentTimeMillis()}")
            runCatching {
                ctx.contentResolver.openInputStream(uri)!!.use { inp ->
                    FileOutputStream(tmp).use { out -> inp.copyTo(out) }
                }
                // inserisce l'immagine DOPO la pagina selezionata, o in fondo
                val at = if (selected >= 0) selected + 1 else engine.pageCount
                runBlocking { pdfLock.withLock { engine.addImageAsA4Page(tmp, at) } }
                tmp.delete()
                state.touch()
                state.message = "Immagine inserita come pagina A4"
            }.onFailure { tmp.delete(); state.message = "Errore immagine: ${it.message}" }
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopBar(
            title = "Pagine",
            subtitle = if (selected >= 0) "Pagina ${selected + 1} selezionata"
            else "$count pagine · tocca per selezionare",
            navigation = { IconButton(onClick = { state.screen = Screen.Viewer }) { Glyph("←") } }
        )

        // Read here, not in a cell: a cell that an edit drops could otherwise be recomposed with the
        // new revision before the grid drops it, and ask for a page that no longer exists.
        val rev = state.revision
        // Griglia miniature
        LazyVerticalGrid(
            columns = GridCells.Adaptive(120.dp),
            modifier = Modifier.weight(1f).background(GrayBg),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The key joins the index and the revision, for example "3-7", so when revision
            // changes every cell gets a new key and its remembered state is dropped.
            itemsIndexed((0 until count).toList(), key = { i, _ -> "$i-$rev" }) { i, _ ->
                // Tapping the selected page clears the selection; tapping any other page selects
                // it instead.
                Thumb(engine, i, rev, selected == i) { selected = if (selected == i) -1 else i }
            }
        }

        // Toolbar azioni
        Surface(color = GrayCard, shadowElevation = 8.dp) {
            Row(
                Modifier.fillMaxWidth().height(68.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Builds a full permutation for rearrange. With count 4, selected 1 and delta +1,
                // [0,1,2,3] loses 1 to give [0,2,3], then 1 is inserted at 2 to give [0,2,1,3].
                // The selection then follows the page to its new index.
                fun move(delta: Int) {
                    val to = selected + delta
                    // Does nothing without a selection or when the target falls outside the pages,
                    // which also covers the first and last page.
                    if (selected < 0 || to !in 0 until count) return
                    val order = (0 until count).toMutableList()
                    order.removeAt(selected)
                    order.add(to, selected)
                    runBlocking { pdfLock.withLock { engine.rearrange(order.toIntArray()) } }
                    selected = to
                    state.touch()
                }
                ToolButton(Icons.Outlined.ChevronLeft, "Sposta ←", enabled = selected > 0) { move(-1) }
                // Enabled only when the selected page is not the last one.
                ToolButton(Icons.Outlined.ChevronRight, "Sposta →", enabled = selected in 0 until count - 1) { move(1) }
                ToolButton(Icons.Outlined.RotateRight, "Ruota", enabled = selected >= 0) {
                    // Each press adds 90 degrees, and the selection stays on the same page.
                    runBlocking { pdfLock.withLock { engine.rotatePage(selected, 90) } }; state.touch()
                }
                ToolButton(Icons.Outlined.AddPhotoAlternate, "Immagine") {
                    pickImage.launch(arrayOf("image/*"))
                }
                // Disabled when only one page is left. After deleting, the selection is cleared
                // because the old index now points at a different page or past the end.
                ToolButton(Icons.Outlined.DeleteOutline, "Elimina", enabled = selected >= 0 && count > 1) {
                    runBlocking { pdfLock.withLock { engine.deletePage(selected) } }; selected = -1; state.touch()
                }
            }
        }
    }
}

/**
 * Draws one page cell sized from the page's own proportions. It shows a spinner until the bitmap,
 * rendered in the background, arrives.
 */
@Composable
private fun Thumb(engine: PdfEngine, index: Int, revision: Int, selected: Boolean, onClick: () -> Unit) {
    // Ratio basato sulla dimensione reale della pagina
    val (pw, ph) = remember(index, revision) { engine.pageSize(index) }
    // Remembered per index and revision, so an edit resets it to null and the spinner shows again.
    val bmp = remember(index, revision) { mutableStateOf<Bitmap?>(null) }
    // Restarts whenever index or revision change, cancelling a render that is still running.
    // pdfLock makes thumbnails take turns on the engine.
    LaunchedEffect(index, revision) {
        bmp.value = withContext(Dispatchers.IO) { renderPageBitmap(engine, index, 300) }
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(pw / ph)
                .border(
                    if (selected) 2.dp else 1.dp,
                    if (selected) Accent else GrayLine,
                    MaterialTheme.shapes.small
                )
                .background(GrayCard, MaterialTheme.shapes.small)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            val b = bmp.value
            if (b != null) {
                Image(b.asImageBitmap(), null, Modifier.fillMaxSize().padding(2.dp))
            } else {
                CircularProgressIndicator(Modifier.size(20.dp), color = SlateMuted, strokeWidth = 2.dp)
            }
        }
        // The label is one-based, so index 0 is shown as "1".
        Text("${index + 1}", style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 4.dp))
    }
}
