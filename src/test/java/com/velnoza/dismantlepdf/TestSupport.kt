/*
 * Test helpers: a content provider that hands files over under content:// with their names, as
 * the system pickers do; small PDFs made with PDFBox; and the steps a user takes through
 * MainActivity to open a document.
 */
package com.velnoza.dismantlepdf

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TestFiles : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(File(uri.path!!).name)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.parseMode(mode))
    override fun getType(uri: Uri) = "application/pdf"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        fun register() = Robolectric.setupContentProvider(TestFiles::class.java, "dismantle.test")
    }
}

fun File.contentUri(): Uri = Uri.parse("content://dismantle.test$absolutePath")

/** A 612×792 pt PDF: each page shows its lines in 12 pt Helvetica, from (72, 80) down by 20 pt (top-left origin). */
fun makePdf(file: File, vararg pages: List<String>, edit: (PDDocument) -> Unit = {}): File {
    PDDocument().use { doc ->
        for (lines in pages) {
            val page = PDPage(PDRectangle.LETTER)
            doc.addPage(page)
            PDPageContentStream(doc, page).use { cs ->
                lines.forEachIndexed { i, line ->
                    cs.beginText()
                    cs.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
                    cs.newLineAtOffset(72f, 792f - 80f - 20f * i)
                    cs.showText(line)
                    cs.endText()
                }
            }
        }
        edit(doc)
        doc.save(file)
    }
    return file
}

/** Delivers uri as the result of the activity the app has just started (a picker). */
fun ComponentActivity.answerPicker(uri: Uri?): Intent {
    val shadow = shadowOf(this)
    val request = shadow.nextStartedActivityForResult
    shadow.receiveResult(request.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().setData(uri))
    return request.intent
}

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Home → "Apri PDF" → the picker answers with file; waits until the first page has rendered. */
fun AppRule.openPdf(file: File) {
    onNodeWithText("Apri PDF").performClick()
    activity.answerPicker(file.contentUri())
    waitUntil(20_000) { onAllNodes(hasContentDescription("Pagina 1")).fetchSemanticsNodes().isNotEmpty() }
}
