/*
 * Refines a base comparator: ties are broken by the length of each object's "fichas_clinicas"
 * array, so the object with fewer fichas sorts first.
 */
package com.dratetec

import org.json.JSONObject

internal class FichasClinicasThenComparator(
    private val base: Comparator<JSONObject>
) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val primary = base.compare(a, b)
        if (primary != 0) return primary
        return OpticaRepository.jsonArrayLengthFlexible(a, "fichas_clinicas")
            .compareTo(OpticaRepository.jsonArrayLengthFlexible(b, "fichas_clinicas"))
    }
}
