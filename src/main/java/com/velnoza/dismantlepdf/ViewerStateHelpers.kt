/*
 * Each helper wraps one Compose state holder, so a write through it recomposes whatever reads that
 * holder. runSearch asks the engine for hits off the main thread, replaces the stored hits, and
 * picks the first one (or -1 when there are none). It then either posts a message to AppState or
 * scrolls the list. gotoHit moves within the hits runSearch stored, and does nothing until some
 * exist. Both use a hit's page number directly as the lazy list item index.
 */
package com.velnoza.dismantlepdf

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Read and write helpers for the viewer's Compose state, and the search and jump-to-hit
// routines that use that state.

internal fun readMode(modeState: MutableState<Mode>): Mode = modeState.value
private fun writeMode(modeState: MutableState<Mode>, mode: Mode) { modeState.value = mode }
/**
 * The pair of an Int and a TextLineInfo is stored as one value, and writing null clears it.
 */
private fun readEditTarget(editTargetState: MutableState<Pair<Int, TextLineInfo>?>): Pair<Int, TextLineInfo>? = editTargetState.value
internal fun writeEditTarget(editTargetState: MutableState<Pair<Int, TextLineInfo>?>, pair: Pair<Int, TextLineInfo>?) { editTargetState.value = pair }
internal fun readPending(pendingState: MutableState<PendingSig?>): PendingSig? = pendingState.value
internal fun writePending(pendingState: MutableState<PendingSig?>, sig: PendingSig?) { pendingState.value = sig }
private fun readAskSignature(askSignatureState: MutableState<Boolean>): Boolean = askSignatureState.value
private fun writeAskSignature(askSignatureState: MutableState<Boolean>, ask: Boolean) { askSignatureState.value = ask }
internal fun readDragRect(dragRectState: MutableState<DragRect?>): DragRect? = dragRectState.value
internal fun writeDragRect(dragRectState: MutableState<DragRect?>, rect: DragRect?) { dragRectState.value = rect }
/**
 * This holder uses the same DragRect type as the drag rectangle, but it is a separate state, so
 * writing one never changes the other.
 */
private fun readNewField(newFieldState: MutableState<DragRect?>): DragRect? = newFieldState.value
internal fun writeNewField(newFieldState: MutableState<DragRect?>, rect: DragRect?) { newFieldState.value = rect }
private fun readAskGoTo(askGoToState: MutableState<Boolean>): Boolean = askGoToState.value
private fun writeAskGoTo(askGoToState: MutableState<Boolean>, ask: Boolean) { askGoToState.value = ask }
private fun readFillField(fillFieldState: MutableState<FormFieldInfo?>): FormFieldInfo? = fillFieldState.value
internal fun writeFillField(fillFieldState: MutableState<FormFieldInfo?>, info: FormFieldInfo?) { fillFieldState.value = info }
private fun readFieldChoice(fieldChoiceState: MutableState<FormFieldInfo?>): FormFieldInfo? = fieldChoiceState.value
internal fun writeFieldChoice(fieldChoiceState: MutableState<FormFieldInfo?>, info: FormFieldInfo?) { fieldChoiceState.value = info }
/**
 * The zoom and offset helpers use floatValue, the primitive accessor of MutableFloatState, so no
 * Float is boxed on each read or write.
 */
internal fun readZoom(zoomState: MutableFloatState): Float = zoomState.floatValue
internal fun writeZoom(zoomState: MutableFloatState, zoom: Float) { zoomState.floatValue = zoom }
internal fun readTx(txState: MutableFloatState): Float = txState.floatValue
internal fun writeTx(txState: MutableFloatState, tx: Float) { txState.floatValue = tx }
internal fun readTy(tyState: MutableFloatState): Float = tyState.floatValue
internal fun writeTy(tyState: MutableFloatState, ty: Float) { tyState.floatValue = ty }
internal fun readRenderZoom(renderZoomState: MutableFloatState): Float = renderZoomState.floatValue
internal fun writeRenderZoom(renderZoomState: MutableFloatState, renderZoom: Float) { renderZoomState.floatValue = renderZoom }
internal fun readSearchOpen(searchOpenState: MutableState<Boolean>): Boolean = searchOpenState.value
private fun writeSearchOpen(searchOpenState: MutableState<Boolean>, open: Boolean) { searchOpenState.value = open }
internal fun readQuery(queryState: MutableState<String>): String = queryState.value
private fun writeQuery(queryState: MutableState<String>, query: String) { queryState.value = query }
internal fun readHits(hitsState: MutableState<List<SearchHit>>): List<SearchHit> = hitsState.value
private fun writeHits(hitsState: MutableState<List<SearchHit>>, list: List<SearchHit>) { hitsState.value = list }
/**
 * A hit index of -1 means no hit is selected, which is what runSearch stores for an empty result.
 */
internal fun readHitIndex(hitIndexState: MutableIntState): Int = hitIndexState.intValue
private fun writeHitIndex(hitIndexState: MutableIntState, hitIndex: Int) { hitIndexState.intValue = hitIndex }

/**
 * The search runs as a coroutine in scope, so cancelling that scope cancels it. Each run replaces
 * the previous hits and does not merge with them.
 */
private fun runSearch(
  scope: CoroutineScope,
  state: AppState,
  listState: LazyListState,
  engine: PdfEngine,
  queryState: MutableState<String>,
  hitsState: MutableState<List<SearchHit>>,
  hitIndexState: MutableIntState,
) {
  scope.launch {
    // withContext(Dispatchers.IO) keeps the document scan off the caller's thread, and the writes
    // after it run back on the scope's dispatcher.
    val found = withContext(Dispatchers.IO) { engine.findInDocument(readQuery(queryState)) }
    writeHits(hitsState, found)
    writeHitIndex(hitIndexState, if (found.isEmpty()) -1 else 0)
    // On no results, the message quotes the query as read after the search finished. Otherwise
    // animateScrollToItem suspends until the list has scrolled to the first hit's page.
    if (found.isEmpty()) state.message = "Nessun risultato per \"${readQuery(queryState)}\""
     else listState.animateScrollToItem(found[0].page)
  }
}

/**
 * The index i may be any Int, including negative values or values past the end. For example, with
 * 3 hits, i = -1 becomes ((-1 % 3) + 3) % 3 = 2, and i = 3 becomes 0.
 */
private fun gotoHit(
  scope: CoroutineScope,
  hitsState: MutableState<List<SearchHit>>,
  hitIndexState: MutableIntState,
  listState: LazyListState,
  i: Int,
) {
  // This early return also prevents an Int modulo by zero in the next line, which would throw
  // ArithmeticException.
  if (readHits(hitsState).isEmpty()) return
  // Wraps i into the hit range, so stepping back from the first hit lands on the last one.
  val idx = ((i % readHits(hitsState).size) + readHits(hitsState).size) % readHits(hitsState).size
  // The index is stored before the scroll starts, so the selected hit updates at once while the
  // animation runs.
  writeHitIndex(hitIndexState, idx)
  scope.launch { listState.animateScrollToItem(readHits(hitsState)[idx].page) }
}

/**
 * readText and readDialogText have identical bodies and work on any String holder. The name only
 * reflects which state the caller passes.
 */
private fun readText(textState: MutableState<String>): String = textState.value
private fun writeText(textState: MutableState<String>, text: String) { textState.value = text }
private fun readName(nameState: MutableState<String>): String = nameState.value
private fun writeName(nameState: MutableState<String>, name: String) { nameState.value = name }
private fun readDialogText(textState: MutableState<String>): String = textState.value
private fun writeDialogText(textState: MutableState<String>, text: String) { textState.value = text }
