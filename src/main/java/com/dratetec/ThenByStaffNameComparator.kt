/*
 * Adds a case-insensitive staff-name tie-break to a given staff comparator; any nonzero result
 * from the wrapped comparator decides the order unchanged.
 */
package com.dratetec

import java.util.Comparator

class ThenByStaffNameComparator(private val previous: Comparator<StaffMember>) : Comparator<StaffMember> {
    override fun compare(o1: StaffMember, o2: StaffMember): Int {
        val byPrevious = previous.compare(o1, o2)
        // When previous ties, names decide: "ana" vs "Bob" lowercases to "ana" and "bob", so "ana"
        // sorts first.
        return if (byPrevious == 0) {
            val name1 = o1.staffName.lowercase()
            val name2 = o2.staffName.lowercase()
            compareValues(name1, name2)
        } else {
            byPrevious
        }
    }
}
