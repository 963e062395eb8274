/*
 * Orders JSON objects by a base comparator and, on a tie, treats the object whose "id" equals
 * activeId as greater, since false sorts before true.
 */
package com.dratetec

import org.json.JSONObject

internal class ActiveIdThenComparator(
    private val base: Comparator<JSONObject>,
    private val activeId: String
) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val primary = base.compare(a, b)
        if (primary != 0) return primary
        // The active workspace ranks above an otherwise equal candidate.
        return (a.optString("id", "") == activeId).compareTo(b.optString("id", "") == activeId)
    }
}
