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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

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

/**
 * A 612×792 pt PDF: each page shows its lines in 12 pt Helvetica (or the given font), from (72, 80)
 * down by 20 pt (top-left origin).
 */
fun makePdf(
    file: File, vararg pages: List<String>,
    font: (PDDocument) -> PDFont = { PDType1Font(Standard14Fonts.FontName.HELVETICA) },
    edit: (PDDocument) -> Unit = {},
): File {
    PDDocument().use { doc ->
        val f = font(doc)
        for (lines in pages) {
            val page = PDPage(PDRectangle.LETTER)
            doc.addPage(page)
            PDPageContentStream(doc, page).use { cs ->
                lines.forEachIndexed { i, line ->
                    cs.beginText()
                    cs.setFont(f, 12f)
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

/**
 * One page with a text field "nome" (MaxLen 10) at (150, 72)-(350, 92) and a check box "privacy" at
 * (150, 137)-(165, 152), both in top-left page points.
 */
fun makeFormPdf(file: File) = makePdf(file, listOf("Nome:", "", "", "Privacy:")) { doc ->
    val page = doc.getPage(0)
    val acro = PDAcroForm(doc).apply {
        defaultResources = PDResources().apply { put(COSName.getPDFName("Helv"), PDType1Font(Standard14Fonts.FontName.HELVETICA)) }
        defaultAppearance = "/Helv 10 Tf 0 g"
    }
    doc.documentCatalog.acroForm = acro
    val name = PDTextField(acro).apply { partialName = "nome"; maxLen = 10 }
    val box = PDCheckBox(acro).apply { partialName = "privacy" }
    for ((field, rect) in listOf(name to PDRectangle(150f, 700f, 200f, 20f), box to PDRectangle(150f, 640f, 15f, 15f))) {
        field.widgets[0].apply { rectangle = rect; this.page = page }
        page.annotations.add(field.widgets[0])
        acro.fields.add(field)
    }
}

/** A solid red w×h PNG. */
fun makePng(file: File, w: Int, h: Int): File = file.also {
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply { color = Color.RED; fillRect(0, 0, w, h) }
    ImageIO.write(img, "png", it)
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
    awaitPage(1)
}

/**
 * Waits until page n (1-based) shows its rendered image. After an edit, call it before the next
 * action: the test rule resumes the page's render on the IO thread, and when the bitmap lands while
 * that action recomposes the screen, an update can be lost.
 */
fun AppRule.awaitPage(n: Int) =
    waitUntil(20_000) { onAllNodes(hasContentDescription("Pagina $n")).fetchSemanticsNodes().isNotEmpty() }

/**
 * Taps page n (1-based, 612 pt wide) at (x, y) in page points, top-left origin, then waits for the
 * page again, which a tap that edits it renders anew.
 */
fun AppRule.tapPage(n: Int, x: Float, y: Float) {
    awaitPage(n)
    onNodeWithContentDescription("Pagina $n").performTouchInput { click(Offset(x * width / 612f, y * width / 612f)) }
    waitForIdle()
    awaitPage(n)
}

fun AppRule.toast(): String? { waitForIdle(); return ShadowToast.getTextOfLatestToast() }
