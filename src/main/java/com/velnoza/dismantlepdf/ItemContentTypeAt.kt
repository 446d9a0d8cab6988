/*
 * Turns a per-item content-type function into a per-position one by looking the item up in items.
 */
package com.velnoza.dismantlepdf

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside items makes the list lookup throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
