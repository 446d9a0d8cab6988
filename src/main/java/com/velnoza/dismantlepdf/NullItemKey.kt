/*
 * A key or content-type function that ignores its argument and always returns null.
 */
package com.velnoza.dismantlepdf

/** Lambda predefinita per gli elementi della lista: restituisce sempre null. */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
