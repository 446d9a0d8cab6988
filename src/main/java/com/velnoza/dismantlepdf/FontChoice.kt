/*
 * Plain value pairing a font label with an exact flag.
 */
package com.velnoza.dismantlepdf

data class FontChoice(val label: String, val exact: Boolean)
