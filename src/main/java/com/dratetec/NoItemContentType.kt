package com.dratetec

/**
 * Content-type provider that returns null for any item passed in.
 */
object NoItemContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
