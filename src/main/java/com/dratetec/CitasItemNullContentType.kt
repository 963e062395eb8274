package com.dratetec

// Default content type for list items: none
data object CitasItemNullContentType : (Any?) -> Nothing? {

    /**
     * Returns null for every input, including null, so no item gets a distinct type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
