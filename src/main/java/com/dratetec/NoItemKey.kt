package com.dratetec

/**
 * Key provider that returns null for any item passed in.
 */
object NoItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
