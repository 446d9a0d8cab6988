/*
 * Holds the Compose-observable state for the one PDF being edited: the current screen, the
 * PdfEngine, the file name, a dirty flag and a revision counter. open copies the chosen document
 * into a cache work file and builds the engine on it. snapshot keeps a single checkpoint file that
 * undo can swap back in. saveTo writes the engine's output to a temporary file and then copies it
 * to the destination. close releases the engine, deletes the cache files and returns to Home.
 */
package com.velnoza.dismantlepdf

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.documentfile.provider.DocumentFile
import java.io.File

class AppState(private val ctx: Context) {
    var screen by mutableStateOf<Screen>(Screen.Home)
    var engine by mutableStateOf<PdfEngine?>(null)
    var fileName by mutableStateOf("")
    var dirty by mutableStateOf(false)
    /**
     * Incremented by touch and undo, so it changes whenever content may have changed even though
     * the engine instance stays the same.
     */
    var revision by mutableIntStateOf(0)
    var signatureFile by mutableStateOf<File?>(null)
    var message by mutableStateOf<String?>(null)
    /** Annulla solo l'ultima operazione. */
    var canUndo by mutableStateOf(false)
    /**
     * Cache copies owned here: workFile backs the live engine, and undoFile is the only
     * checkpoint.
     */
    private var workFile: File? = null
    private var undoFile: File? = null

    /** Copia il PDF di input in cache e lo apre come documento di lavoro. */
    fun open(uri: Uri) {
        // Releases any previous engine and cache files first; the Home screen it sets is replaced
        // by Viewer at the end.
        close()
        val name = DocumentFile.fromSingleUri(ctx, uri)?.name ?: "documento.pdf"
        val f = File(ctx.cacheDir, "work_${System.currentTimeMillis()}.pdf")
        // The !! throws if the resolver returns no stream, before any state is changed.
        ctx.contentResolver.openInputStream(uri)!!.use { input ->
            f.outputStream().use { input.copyTo(it) }
        }
        workFile = f
        engine = PdfEngine(f.absolutePath)
        fileName = name
        dirty = false
        revision = 0
        undoFile?.delete()
        undoFile = null
        canUndo = false
        screen = Screen.Viewer
    }

    /** Segna il documento come modificato e incrementa la revisione. */
    fun touch() {
        dirty = true
        revision += 1
    }

    /** Salva un unico checkpoint del documento corrente per l'annullamento. */
    fun snapshot() {
        val e = engine ?: return
        // The timestamped name keeps the new checkpoint apart from the old one, which is deleted
        // only after this save finishes.
        val f = File(ctx.cacheDir, "undo_${System.currentTimeMillis()}.pdf")
        e.save(f)
        undoFile?.delete()
        undoFile = f
        canUndo = true
    }

    /** Ripristina l'ultimo stato prima della modifica più recente. */
    fun undo() {
        val previous = undoFile ?: return
        // The engine is closed before its backing file is deleted. The checkpoint is copied into a
        // fresh work file rather than opened directly.
        engine?.close()
        val restored = File(ctx.cacheDir, "work_${System.currentTimeMillis()}.pdf")
        previous.copyTo(restored, overwrite = true)
        workFile?.delete()
        workFile = restored
        engine = PdfEngine(restored.absolutePath)
        // The checkpoint is consumed and its file deleted, so a second undo does nothing until the
        // next snapshot.
        previous.delete()
        undoFile = null
        canUndo = false
        revision += 1
    }

    fun saveTo(uri: Uri) {
        val e = engine ?: return
        val tmp = File(ctx.cacheDir, "out_${System.currentTimeMillis()}.pdf")
        e.save(tmp)
        // Mode "wt" truncates the target, so a shorter PDF leaves no old trailing bytes.
        ctx.contentResolver.openOutputStream(uri, "wt")!!
            .use { o -> tmp.inputStream().use { i -> i.copyTo(o) } }
        tmp.delete()
        dirty = false
        message = "Salvato"
    }

    fun close() {
        engine?.close(); engine = null
        workFile?.delete(); workFile = null
        undoFile?.delete(); undoFile = null; canUndo = false
        screen = Screen.Home
    }

    /**
     * For example, "Report.pdf" becomes "Report_modificato.pdf", but "a.Pdf" becomes
     * "a.Pdf_modificato.pdf".
     */
    fun suggestedOutputName() = fileName.removeSuffix(".pdf").removeSuffix(".PDF") + "_modificato.pdf"
}
