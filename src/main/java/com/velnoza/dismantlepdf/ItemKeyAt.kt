/*
 * Turns a per-item key function into a per-position one by looking the item up in items.
 */
package com.velnoza.dismantlepdf

class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * An index outside items makes the list lookup throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
