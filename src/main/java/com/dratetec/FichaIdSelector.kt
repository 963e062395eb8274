package com.dratetec

// Uses the ficha id as the lazy list key.
internal object FichaIdSelector : (FichaOptometrica) -> Any {
    /**
     * Ids must be unique in the list, because duplicate keys make the lazy list throw.
     */
    override fun invoke(it: FichaOptometrica): Any {
        return it.id
    }
}
