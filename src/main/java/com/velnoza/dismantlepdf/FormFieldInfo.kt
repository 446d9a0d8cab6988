/*
 * Plain value for one form field: page, index, name, numeric type and value.
 */
package com.velnoza.dismantlepdf

data class FormFieldInfo(
    val page: Int, val index: Int, val name: String, val type: Int, val value: String
)
