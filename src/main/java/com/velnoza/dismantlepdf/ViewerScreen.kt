/*
 * Shows an open PDF as a vertical list of page images that can be pinch-zoomed and panned, and
 * sends taps and drags to whichever mode is active: viewing and filling fields, placing the saved
 * signature image, correcting a text line, or drawing new text or checkbox fields. Mode, zoom, pan
 * and search results are Compose state inside ViewerScreen. Most edits call state.snapshot()
 * before changing the engine and state.touch() after it, and failures go to state.message. Each
 * dialog at the end of the screen opens when its nullable or boolean state is set, and clears that
 * state when it closes.
 */
package com.velnoza.dismantlepdf

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.ListAlt
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.ViewModule
import androidx.compose.material.icons.outlined.Widgets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.artifex.mupdf.fitz.PDFWidget
import com.artifex.mupdf.fitz.Rect
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Serialises access to the PDF engine across coroutines.
val pdfLock = Mutex()

/**
 * Entry composable for the viewer. It needs state.engine to be non-null, and every page, search
 * and edit call goes through that engine.
 */
@Composable
fun ViewerScreen(state: AppState) {
    val engine = state.engine
    // With no engine loaded, the screen switches back to Home and composes nothing.
    if (engine == null) { state.screen = Screen.Home; return }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // The states that TapHandler, the drag handlers, PageOverlay and the zoom gesture take are kept
    // as holders and read here through delegates.
    val modeState = remember { mutableStateOf(Mode.View) }
    var mode by modeState
    // The page index and the tapped line. When this is non-null, the line-correction dialog opens.
    val editTargetState = remember { mutableStateOf<Pair<Int, TextLineInfo>?>(null) }
    var editTarget by editTargetState
    // A signature placed but not yet applied. When this is non-null, the size panel shows and both
    // toolbars hide.
    val pendingState = remember { mutableStateOf<PendingSig?>(null) }
    var pending by pendingState
    var askSignature by remember { mutableStateOf(false) }
    // Lives only while a finger is down in a form mode and is drawn as a preview rectangle.
    val dragRectState = remember { mutableStateOf<DragRect?>(null) }       // rect being dragged
    var dragRect by dragRectState
    // Set when a form-mode drag ends, which opens the dialog that names and creates the field.
    val newFieldState = remember { mutableStateOf<DragRect?>(null) }        // new field rect
    var newField by newFieldState
    var askGoTo by remember { mutableStateOf(false) }
    // The field whose value dialog is open.
    val fillFieldState = remember { mutableStateOf<FormFieldInfo?>(null) }
    var fillField by fillFieldState
    val fieldChoiceState = remember { mutableStateOf<FormFieldInfo?>(null) } // fill-or-delete choice
    var fieldChoice by fieldChoiceState

    // Zoom never drops below 1, and tx/ty are pixel translations kept between -(v*zoom - v) and 0
    // by clamp.
    val zoomState = remember { mutableFloatStateOf(1f) }
    var zoom by zoomState
    val txState = remember { mutableFloatStateOf(0f) }
    var tx by txState
    val tyState = remember { mutableFloatStateOf(0f) }
    var ty by tyState
    // Follows zoom after every gesture and scales the width each page is asked to render at, so
    // page bitmaps are requested at the zoomed size.
    val renderZoomState = remember { mutableFloatStateOf(1f) }
    var renderZoom by renderZoomState

    var searchOpen by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<SearchHit>>(emptyList()) }
    // -1 means no hit is selected. Otherwise it indexes into hits.
    var hitIndex by remember { mutableIntStateOf(-1) }

    // Decoded again only when the signature file changes. It is null when there is no file or
    // decoding fails, and then signature placement and its previews do nothing.
    val sigBitmap = remember(state.signatureFile) {
        state.signatureFile?.let { BitmapFactory.decodeFile(it.absolutePath) }
    }
    // The system save picker for a PDF. A null uri means the user cancelled, and then nothing is
    // written.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        if (uri != null) {
            runCatching { state.saveTo(uri) }
                .onFailure { e -> state.message = "Errore salvataggio: " + e.message }
        }
    }
    // Zero-based index of the page nearest the top of the viewport.
    val currentPage = listState.firstVisibleItemIndex

    // Selects hit i (wrapping around) and scrolls to its page.
    fun gotoHit(i: Int) {
        if (hits.isEmpty()) return
        // floorMod wraps in both directions. With 3 hits, i = -1 gives 2 and i = 3 gives 0, so
        // "previous" on the first hit jumps to the last.
        hitIndex = Math.floorMod(i, hits.size)
        val hit = hits[hitIndex]
        // The list holds one item per page, in page order, so the hit's page number is also its
        // item index.
        scope.launch { listState.animateScrollToItem(hit.page) }
    }

    fun runSearch() {
        val q = query.trim()
        if (q.isEmpty()) return
        scope.launch {
            // The engine search runs on the IO dispatcher while holding pdfLock. The result is
            // assigned back inside the launched coroutine.
            val found = withContext(Dispatchers.IO) { pdfLock.withLock { engine.findInDocument(q) } }
            hits = found
            if (found.isEmpty()) {
                hitIndex = -1
                state.message = "Nessun risultato"
            } else {
                // hits must already hold the new result here, because gotoHit reads it to pick and
                // scroll to the first hit.
                gotoHit(0)
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        // In View mode the subtitle shows the one-based page, the zoom with one decimal only above
        // 1 (for example "2.0×"), and a mark when the document is dirty.
        val subtitle = when (mode) {
            Mode.View -> "Pagina ${currentPage + 1} di ${engine.pageCount} · tocca un campo per compilarlo" +
                (if (zoom > 1f) " · ${"%.1f".format(zoom)}×" else "") +
                (if (state.dirty) " · modificato" else "")
            Mode.PlaceSignature -> if (pending == null) "Tocca dove appoggiare la firma"
                else "Trascina per spostare, regola la dimensione, poi Applica"
            Mode.EditText -> "Tocca la riga da correggere"
            Mode.FormText -> "Trascina per disegnare un campo di testo · tocca un campo per compilarlo o eliminarlo"
            Mode.FormCheck -> "Trascina per disegnare una casella · tocca un campo per compilarlo o eliminarlo"
        }
        // Back first leaves any editing mode, dropping the pending signature and drag preview.
        // Only a back press from View mode returns Home.
        TopBar(state.fileName, subtitle, {
            IconButton(onClick = {
                if (mode != Mode.View) {
                    mode = Mode.View
                    pending = null
                    dragRect = null
                } else {
                    state.screen = Screen.Home
                }
            }) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Indietro") }
        }) {
            // The button label is the current one-based page, and tapping it opens the go-to-page
            // dialog.
            IconButton(onClick = { askGoTo = true }) { Text("${currentPage + 1}") }
            // Closing search also drops the hits, which removes the highlight. The query text is
            // kept for the next time.
            IconButton(onClick = {
                searchOpen = !searchOpen
                if (!searchOpen) {
                    hits = emptyList()
                    hitIndex = -1
                }
            }) { Icon(if (searchOpen) Icons.Outlined.Close else Icons.Outlined.Search, contentDescription = "Cerca") }
        }

        if (searchOpen) {
            Surface(color = GrayCard) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Cerca") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { runSearch() }),
                        singleLine = true
                    )
                    // One-based counter, so hitIndex 0 of 5 hits shows "1/5".
                    Text(
                        if (hits.isEmpty()) "" else "${hitIndex + 1}/${hits.size}",
                        Modifier.padding(horizontal = 6.dp),
                        style = MaterialTheme.typography.labelSmall
                    )
                    IconButton(onClick = { gotoHit(hitIndex - 1) }, enabled = hits.isNotEmpty()) {
                        Icon(Icons.Outlined.KeyboardArrowUp, contentDescription = "Precedente")
                    }
                    IconButton(onClick = { gotoHit(hitIndex + 1) }, enabled = hits.isNotEmpty()) {
                        Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = "Successivo")
                    }
                    IconButton(onClick = {
                        searchOpen = false
                        hits = emptyList()
                        hitIndex = -1
                    }) { Icon(Icons.Outlined.Close, contentDescription = "Chiudi") }
                }
            }
        }

        // In form modes, drags draw field rectangles, so pinch/pan and list scrolling are switched
        // off below.
        val formMode = mode == Mode.FormText || mode == Mode.FormCheck
        BoxWithConstraints(
            Modifier.weight(1f).fillMaxWidth().background(GrayBg).clipToBounds()
        ) {
            // The viewport size in pixels. It feeds clamp, where for vw = 1000 and z = 2 the x
            // translation stays within [-1000, 0], so the scaled content always covers the
            // viewport.
            val vw = constraints.maxWidth.toFloat()
            val vh = constraints.maxHeight.toFloat()

            // Keeps the zoomed content inside the viewport.
            fun clamp(z: Float, x: Float, y: Float): Pair<Float, Float> = clampPan(z, x, y, vw, vh)

            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(formMode) {
                        if (formMode) return@pointerInput
                        handleZoomGestures(formMode, listState, zoomState, renderZoomState, txState, tyState, vw, vh)
                    }
                    .pointerInput(Unit) {
                        // Double tap switches between 1× and 2× anchored at the tap point. With
                        // p.x = 200 the new tx is 200 - 400 = -200, so content x 200 stays under
                        // the finger (then clamped).
                        detectTapGestures(onDoubleTap = { p ->
                            if (zoom > 1f) {
                                zoom = 1f
                                tx = 0f
                                ty = 0f
                            } else {
                                val z = 2f
                                val (nx, ny) = clamp(z, p.x - p.x * z, p.y - p.y * z)
                                zoom = z
                                tx = nx
                                ty = ny
                            }
                            renderZoom = zoom
                        })
                    }
                    .graphicsLayer {
                        scaleX = zoom
                        scaleY = zoom
                        translationX = tx
                        translationY = ty
                        transformOrigin = TransformOrigin(0f, 0f)
                    }
            ) {
                // The list is laid out at the unscaled viewport width, and the graphics layer does
                // the visual scaling. Each page is as wide as the viewport less the list's padding.
                val baseWidthPx = vw.roundToInt()
                val contentWidthDp = with(LocalDensity.current) { baseWidthPx.toDp() } - 24.dp
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    userScrollEnabled = !formMode && zoom <= 1f
                ) {
                    // The key includes state.revision, so after any edit every page gets a new key
                    // and is composed as a new item with fresh page content.
                    items((0 until engine.pageCount).toList(), key = { "$it-${state.revision}" }) { index ->
                        // The page's form field boxes, read again only after an edit.
                        val fields = remember(index, state.revision) { engine.fieldRects(index) }
                        PageView(
                            engine = engine,
                            index = index,
                            revision = state.revision,
                            widthDp = contentWidthDp,
                            renderWidthPx = (baseWidthPx * renderZoom).roundToInt(),
                            overlay = { scale ->
                                PageOverlay(
                                    scale, hits.filter { it.page == index }, fields, pending, index, sigBitmap,
                                    hits.getOrNull(hitIndex), dragRectState, pendingState,
                                )
                            },
                            dragEnabled = formMode,
                            onDragStart = DragStartHandler(index, dragRectState),
                            onDrag = DragMoveHandler(dragRectState),
                            onDragEnd = DragEndHandler(dragRectState, newFieldState),
                            onTap = TapHandler(
                                engine, index, this, sigBitmap, state, modeState, fillFieldState, pendingState,
                                editTargetState, fieldChoiceState,
                            ),
                        )
                    }
                }
            }
        }

        // Shown whenever a signature is pending. The slider sets its width between 40 and 400, and
        // the height follows the bitmap ratio.
        pending?.let { p ->
            Surface(color = GrayCard, shadowElevation = 8.dp) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Dimensione", Modifier.width(92.dp), style = MaterialTheme.typography.bodyMedium)
                        Slider(
                            value = p.width,
                            onValueChange = { pending = p.copy(width = it) },
                            modifier = Modifier.weight(1f),
                            valueRange = 40f..400f,
                            colors = SliderDefaults.colors(thumbColor = Accent, activeTrackColor = Accent)
                        )
                        Text(
                            "${p.width.roundToInt()} pt",
                            Modifier.width(48.dp),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        OutlinedButton(
                            onClick = {
                                pending = null
                                mode = Mode.View
                            },
                            modifier = Modifier.weight(1f),
                            shape = MaterialTheme.shapes.medium
                        ) { Text("Annulla") }
                        Button(
                            onClick = {
                                val sig = state.signatureFile
                                if (sig != null) {
                                    // The engine takes the top-left corner and size, so the centre
                                    // stored in pending is converted back here. A snapshot is
                                    // taken before stamping.
                                    val h = p.width * p.ratio
                                    runCatching {
                                        state.snapshot()
                                        engine.stampImage(p.page, sig, p.x - p.width / 2, p.y - h / 2, p.width, h)
                                        state.touch()
                                        state.message = "Firma apposta"
                                    }.onFailure { state.message = "Errore firma: " + it.message }
                                    // The placement is dropped and View restored whether stamping
                                    // succeeded or failed, but only if a signature file still
                                    // exists.
                                    pending = null
                                    mode = Mode.View
                                }
                            },
                            modifier = Modifier.weight(1f),
                            shape = MaterialTheme.shapes.medium,
                            colors = ButtonDefaults.buttonColors(containerColor = Slate)
                        ) { Text("Applica") }
                    }
                }
            }
        }

        // The form toolbar and the main toolbar below have opposite conditions, so exactly one
        // shows when no signature is pending and neither shows while one is pending.
        if (pending == null && (mode == Mode.FormText || mode == Mode.FormCheck)) {
            Surface(color = GrayCard, shadowElevation = 8.dp) {
                Row(
                    Modifier.fillMaxWidth().height(68.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ToolButton(Icons.Outlined.TextFields, "Testo", mode == Mode.FormText) { mode = Mode.FormText }
                    ToolButton(Icons.Outlined.CheckBox, "Casella", mode == Mode.FormCheck) { mode = Mode.FormCheck }
                    // Opens the separate Form screen.
                    ToolButton(Icons.Outlined.ListAlt, "Compila") { state.screen = Screen.Form }
                    ToolButton(Icons.AutoMirrored.Outlined.Undo, "Annulla", enabled = state.canUndo) {
                        runCatching {
                            state.undo()
                            state.message = "Ultima modifica annullata"
                        }.onFailure { state.message = "Impossibile annullare: " + it.message }
                    }
                    // Leaves form mode and drops any preview rectangle still drawn.
                    ToolButton(Icons.Outlined.Close, "Fine") {
                        mode = Mode.View
                        dragRect = null
                    }
                }
            }
        }

        if (pending == null && mode != Mode.FormText && mode != Mode.FormCheck) {
            Surface(color = GrayCard, shadowElevation = 8.dp) {
                Row(
                    Modifier.fillMaxWidth().height(68.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ToolButton(Icons.Outlined.ViewModule, "Pagine") { state.screen = Screen.Pages }
                    // With no saved signature this goes to the capture screen. While placing, it
                    // cancels placement mode. Otherwise it asks whether to place or replace the
                    // signature.
                    ToolButton(Icons.Outlined.Draw, "Firma", mode == Mode.PlaceSignature) {
                        if (state.signatureFile == null) {
                            state.screen = Screen.Signature
                        } else if (mode == Mode.PlaceSignature) {
                            mode = Mode.View
                        } else {
                            askSignature = true
                        }
                    }
                    ToolButton(Icons.Outlined.EditNote, "Correggi", mode == Mode.EditText) {
                        mode = if (mode == Mode.EditText) Mode.View else Mode.EditText
                    }
                    // Form editing always starts with the text-field tool.
                    ToolButton(Icons.Outlined.Widgets, "Modulo") { mode = Mode.FormText }
                    ToolButton(Icons.Outlined.ListAlt, "Campi") { state.screen = Screen.Form }
                    ToolButton(Icons.AutoMirrored.Outlined.Undo, "Annulla", enabled = state.canUndo) {
                        runCatching {
                            state.undo()
                            state.message = "Ultima modifica annullata"
                        }.onFailure { state.message = "Impossibile annullare: " + it.message }
                    }
                    // Enabled only while the document is dirty. The picker opens with the name
                    // suggested by state.
                    ToolButton(Icons.Outlined.Save, "Salva", enabled = state.dirty) {
                        save.launch(state.suggestedOutputName())
                    }
                }
            }
        }
    }

    if (askGoTo) {
        // Remembered inside the if block, so it resets to the current page each time the dialog
        // opens.
        var txt by remember { mutableStateOf((currentPage + 1).toString()) }
        // Confirming turns the text into a valid page. With 20 pages, "0" becomes 1, "999" becomes
        // 20 and empty text becomes 1, then the list scrolls to item n - 1.
        AlertDialog(
            onDismissRequest = { askGoTo = false },
            confirmButton = {
                TextButton(onClick = {
                    val n = txt.toIntOrNull()?.coerceIn(1, engine.pageCount) ?: 1
                    askGoTo = false
                    scope.launch { listState.scrollToItem(n - 1) }
                }) { Text("Vai") }
            },
            dismissButton = { TextButton(onClick = { askGoTo = false }) { Text("Annulla") } },
            title = { Text("Vai alla pagina") },
            text = {
                OutlinedTextField(
                    value = txt,
                    onValueChange = { txt = it.filter { c -> c.isDigit() } },
                    label = { Text("1 – ${engine.pageCount}") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Go),
                    singleLine = true
                )
            }
        )
    }

    // The field kind follows the current mode, so a rectangle drawn in checkbox mode becomes a
    // checkbox. The default name follows the kind.
    newField?.let { d ->
        val kind = if (mode == Mode.FormCheck) PdfEngine.FieldKind.CHECKBOX else PdfEngine.FieldKind.TEXT
        var name by remember { mutableStateOf(if (kind == PdfEngine.FieldKind.CHECKBOX) "casella" else "campo") }
        AlertDialog(
            onDismissRequest = { newField = null },
            confirmButton = {
                TextButton(onClick = {
                    runCatching {
                        state.snapshot()
                        // The corners are put in order again, and the name is trimmed both for the
                        // engine and for the message.
                        engine.addFormField(
                            d.page, min(d.x0, d.x1), min(d.y0, d.y1), max(d.x0, d.x1), max(d.y0, d.y1),
                            name.trim(), kind
                        )
                        state.touch()
                        state.message = "Campo «${name.trim()}» creato"
                    }.onFailure { state.message = "Errore: " + it.message }
                    newField = null
                }) { Text("Crea") }
            },
            dismissButton = { TextButton(onClick = { newField = null }) { Text("Annulla") } },
            title = { Text(if (kind == PdfEngine.FieldKind.CHECKBOX) "Nuova casella" else "Nuovo campo di testo") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nome") },
                        singleLine = true
                    )
                    Text(
                        "Il nome identifica il campo nel modulo (es. «nome», «data», «accetto»).",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        )
    }

    fillField?.let { f ->
        var txt by remember(f) { mutableStateOf(f.value) }
        AlertDialog(
            onDismissRequest = { fillField = null },
            confirmButton = {
                TextButton(onClick = {
                    runCatching {
                        // Writes the new value and marks the document touched. Any error goes to
                        // the message.
                        engine.setFieldValue(f, txt)
                        state.touch()
                    }.onFailure { state.message = "Errore: " + it.message }
                    fillField = null
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { fillField = null }) { Text("Annulla") } },
            title = { Text(f.name) },
            text = {
                OutlinedTextField(
                    value = txt,
                    onValueChange = { txt = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Valore") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    singleLine = true
                )
            }
        )
    }

    fieldChoice?.let { f ->
        AlertDialog(
            onDismissRequest = { fieldChoice = null },
            confirmButton = {
                TextButton(onClick = {
                    fieldChoice = null
                    // Checkbox and radio fields toggle instead of opening the text dialog.
                    if (f.type != PDFWidget.TYPE_CHECKBOX && f.type != PDFWidget.TYPE_RADIOBUTTON) {
                        // Non-toggle fields hand over to the value dialog by setting fillField.
                        fillField = f
                    } else {
                        // A value counts as checked unless it is "Off" or blank. "Off" writes "1",
                        // and any other non-blank value such as "Yes" writes "0".
                        val checked = f.value != "Off" && f.value.isNotBlank()
                        runCatching {
                            engine.setFieldValue(f, if (checked) "0" else "1")
                            state.touch()
                        }.onFailure { state.message = "Errore: " + it.message }
                    }
                }) { Text("Compila") }
            },
            dismissButton = {
                Row {
                    TextButton(onClick = { fieldChoice = null }) { Text("Annulla") }
                    TextButton(onClick = {
                        fieldChoice = null
                        runCatching {
                            state.snapshot()
                            val page = f.page
                            // The field's rectangle is looked up by its index in the page's field
                            // list, and the field is deleted at the rectangle's centre. If no
                            // rectangle matches, nothing is deleted.
                            val r = engine.fieldRects(page).getOrNull(f.index)?.second
                            if (r != null) {
                                // The success message appears only when the engine reports a
                                // deletion.
                                if (engine.deleteFieldAt(page, (r.x0 + r.x1) / 2, (r.y0 + r.y1) / 2)) {
                                    state.touch()
                                    state.message = "Campo «${f.name}» eliminato"
                                }
                            }
                        }.onFailure { state.message = "Errore: " + it.message }
                    }) { Text("Elimina") }
                }
            },
            title = { Text("Campo «${f.name}»") },
            text = { Text("Vuoi compilarlo o eliminarlo?") }
        )
    }

    // "Apponi" enters placement mode, where the next tap drops the signature. "Sostituisci" goes
    // to the capture screen for a new signature.
    if (askSignature) {
        AlertDialog(
            onDismissRequest = { askSignature = false },
            confirmButton = {
                TextButton(onClick = {
                    askSignature = false
                    mode = Mode.PlaceSignature
                }) { Text("Apponi") }
            },
            dismissButton = {
                TextButton(onClick = {
                    askSignature = false
                    state.screen = Screen.Signature
                }) { Text("Sostituisci") }
            },
            title = { Text("Firma") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Previews the saved signature. It is skipped when the bitmap could not be
                    // decoded.
                    sigBitmap?.let {
                        Surface(shape = MaterialTheme.shapes.small, color = GrayBg) {
                            Image(
                                it.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier.fillMaxWidth().padding(8.dp)
                            )
                        }
                    }
                    Text(
                        "Questa è la firma salvata. Vuoi apporla sulla pagina o sostituirla con un'altra?",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        )
    }

    // The dialog takes the line plus three callbacks: close, look up the line's font, and apply
    // the new text.
    editTarget?.let { (page, line) ->
        EditLineDialog(
            line,
            { editTarget = null },
            {
                // Opens an external web search for the line's font name, with the query
                // URL-encoded.
                val q = Uri.encode(line.fontName + " font download")
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=$q")))
            },
            { newText ->
                val choice = engine.chooseFont(line, newText)
                runCatching {
                    state.snapshot()
                    engine.replaceLine(page, line, newText, choice)
                    state.touch()
                    state.message = if (choice.exact) "Corretto con il font nativo"
                        else "Corretto con " + choice.label + " (sostituto)"
                }.onFailure { state.message = "Errore: " + it.message }
                // The dialog closes and View mode returns whether or not the replacement
                // succeeded.
                editTarget = null
                mode = Mode.View
            }
        )
    }
}

/*
 * Places a page rectangle, given as a MuPDF Rect, over a parent Box by multiplying its coordinates
 * by scale to get pixels, then drawing it as a rounded, filled box with an optional label.
 */
// Draws a filled, optionally bordered rectangle at a scaled position with an optional label.
@Composable
internal fun BoxScope.RectOverlay(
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
                color = Accent,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(start = 3.dp),
            )
        }
    }
}

/*
 * Draws a pending signature bitmap over a page and lets the user drag it. Page coordinates and
 * width are multiplied by the scale to get pixel size and position. Drag deltas are divided by the
 * scale before going to onDrag, so the caller gets page units back. The caller then updates the
 * values passed in as p to move the overlay.
 */
// Signature overlay drawn on top of the page: the signature bitmap, its drag handling
// and the four corner handles.
@Composable
internal fun BoxScope.SignatureOverlay(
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
    val latestDrag = rememberUpdatedState(onDrag)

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
            .border(1.5.dp, Accent)
            .pointerInput(scale, dragBlock)
    ) {
        Image(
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
                    .background(GrayCard)
                    .border(1.5.dp, Accent)
            )
        }
    }
}

/*
 * Draws one PDF page as a card: it reads the page size, renders a bitmap on the IO dispatcher and
 * shows a spinner until the bitmap arrives. The page keeps the page's aspect ratio at the given
 * width. Taps, and drags when enabled, go to handlers with the page width. An optional overlay
 * gets a pixels-per-point scale, and a 1-based page number sits in the corner.
 */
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

/**
 * The page rendered at widthPx pixels wide, behind pdfLock, for the viewer and the thumbnails. A
 * render that waited while an edit removed its page, or undo or close shut the engine, gives no
 * bitmap: its item is being replaced anyway.
 */
internal suspend fun renderPageBitmap(engine: PdfEngine, index: Int, widthPx: Int): Bitmap? =
    pdfLock.withLock { runCatching { engine.render(index, widthPx) }.getOrNull() }

/**
 * Reports each tap in page points: the page box is pw points wide. The touches are left
 * unconsumed, so the viewer's double tap still sees them.
 */
internal suspend fun PointerInputScope.tapHandler(pw: Float, onTap: (Float, Float) -> Unit) = awaitEachGesture {
    awaitFirstDown()
    val up = waitForUpOrCancellation() ?: return@awaitEachGesture
    val k = pw / size.width
    onTap(up.position.x * k, up.position.y * k)
}

/**
 * Reports a drag in page points: where the finger went down, each position it reaches once past
 * the touch slop, and its end.
 */
internal suspend fun PointerInputScope.dragHandler(
    pw: Float,
    onDragStart: (Float, Float) -> Unit,
    onDrag: (Float, Float) -> Unit,
    onDragEnd: () -> Unit,
) = awaitEachGesture {
    val down = awaitFirstDown(requireUnconsumed = false)
    val k = pw / size.width
    val start = awaitTouchSlopOrCancellation(down.id) { change, _ -> change.consume() } ?: return@awaitEachGesture
    onDragStart(down.position.x * k, down.position.y * k)
    onDrag(start.position.x * k, start.position.y * k)
    if (drag(start.id) { change -> change.consume(); onDrag(change.position.x * k, change.position.y * k) }) onDragEnd()
}

/*
 * A dialog edits the text of one line and returns the new string through onConfirm. It also shows
 * the line's font name and size. When PdfEngine.isStandard14 rejects the font, it adds a
 * substitution notice and a button that calls onSearchFont.
 */
@Composable
private fun EditLineDialog(
    line: TextLineInfo,
    onDismiss: () -> Unit,
    onSearchFont: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Edits stay in this local state, and nothing leaves the dialog until confirm hands over the
    // final string.
    var text by remember { mutableStateOf(line.text) }
    val standard = PdfEngine.isStandard14(line.fontName)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Modifica riga") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Testo") },
                    singleLine = true
                )
                // The one-decimal format rounds the size, so 11.96 shows as 12.0. The decimal
                // separator follows the default locale.
                Text("Font nativo: ${line.fontName}  ·  ${"%.1f".format(line.fontSize)} pt",
                    style = MaterialTheme.typography.bodyMedium)
                // Non-standard fonts get a substitute; offer to look for the original on the device
                if (!standard) {
                    Text("Il font non è disponibile sul dispositivo: verrà usato un sostituto con metriche compatibili.",
                        style = MaterialTheme.typography.bodyMedium)
                    // Only the callback runs here, and the dialog itself stays open.
                    TextButton(onClick = onSearchFont) { Text("Cerca ${line.fontName} nel telefono") }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(text) }) { Text("Invia") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annulla") } }
    )
}
