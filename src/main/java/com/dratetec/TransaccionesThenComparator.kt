/*
 * When the base comparator reports a tie, compares the lengths of the "transacciones" arrays, so
 * the object with fewer transactions sorts first.
 */
package com.dratetec

import org.json.JSONObject

internal class TransaccionesThenComparator(
    private val base: Comparator<JSONObject>
) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val primary = base.compare(a, b)
        if (primary != 0) return primary
        return OpticaRepository.jsonArrayLengthFlexible(a, "transacciones")
            .compareTo(OpticaRepository.jsonArrayLengthFlexible(b, "transacciones"))
    }
}
