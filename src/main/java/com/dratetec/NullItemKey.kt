/*
 * Key function that ignores its item and always returns null.
 */
package com.dratetec

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
