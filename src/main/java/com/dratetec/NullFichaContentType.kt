/*
 * A content-type function that returns null for every ficha.
 */
package com.dratetec

object NullFichaContentType : (FichaOptometrica) -> Nothing? {
    override fun invoke(it: FichaOptometrica): Nothing? {
        return null
    }
}
