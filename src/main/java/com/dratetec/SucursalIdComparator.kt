/*
 * Orders Sucursal records by sucursalId after lowercasing both, so "B1" and "b1" tie.
 */
package com.dratetec

import java.util.Comparator

class SucursalIdComparator : Comparator<Sucursal> {
    override fun compare(o1: Sucursal, o2: Sucursal): Int {
        val id1 = o1.sucursalId.lowercase()
        val id2 = o2.sucursalId.lowercase()
        return compareValues(id1, id2)
    }
}
