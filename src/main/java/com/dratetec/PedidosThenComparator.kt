/*
 * Breaks ties left by the base comparator on the length of the "pedidos" array, with fewer pedidos
 * sorting before more.
 */
package com.dratetec

import org.json.JSONObject

internal class PedidosThenComparator(
    private val base: Comparator<JSONObject>
) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val primary = base.compare(a, b)
        if (primary != 0) return primary
        return OpticaRepository.jsonArrayLengthFlexible(a, "pedidos")
            .compareTo(OpticaRepository.jsonArrayLengthFlexible(b, "pedidos"))
    }
}
