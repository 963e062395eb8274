package com.dratetec

object NoItemKey : (Any) -> Any? {
    /**
     * Returns null for every item, so the lazy list falls back to position-based keys.
     */
    override fun invoke(unit: Any): Any? = null
}
