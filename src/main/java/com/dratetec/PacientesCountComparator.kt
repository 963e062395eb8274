/*
 * Orders JSON objects by the length of their "pacientes" array, shorter first, and equal lengths
 * compare as equal.
 */
package com.dratetec

import org.json.JSONObject

internal class PacientesCountComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        OpticaRepository.jsonArrayLengthFlexible(a, "pacientes")
            .compareTo(OpticaRepository.jsonArrayLengthFlexible(b, "pacientes"))
}
