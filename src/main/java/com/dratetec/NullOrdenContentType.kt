/*
 * A content-type function that returns null for every work order.
 */
package com.dratetec

object NullOrdenContentType : (OrdenTrabajo) -> Nothing? {
    override fun invoke(it: OrdenTrabajo): Nothing? {
        return null
    }
}
