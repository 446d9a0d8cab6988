/*
 * Plain value for one form field: page, index, name, numeric type and value.
 * maxLength is the field's MaxLen (0 when it has none). kind follows the type: checkbox and radio
 * are switches, every other field takes text, as TapHandler and the field dialog treat them.
 */
package com.velnoza.dismantlepdf

import com.artifex.mupdf.fitz.PDFWidget

data class FormFieldInfo(
    val page: Int, val index: Int, val name: String, val type: Int, val value: String,
    val maxLength: Int = 0,
) {
    val kind: String get() = if (type == PDFWidget.TYPE_CHECKBOX || type == PDFWidget.TYPE_RADIOBUTTON) "checkbox" else "text"
}
