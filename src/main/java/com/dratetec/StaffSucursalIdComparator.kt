/*
 * Orders staff members by sucursalId after lowercasing both, so ids that differ only in case
 * compare equal.
 */
package com.dratetec

import java.util.Comparator

class StaffSucursalIdComparator : Comparator<StaffMember> {
    override fun compare(o1: StaffMember, o2: StaffMember): Int {
        val id1 = o1.sucursalId.lowercase()
        val id2 = o2.sucursalId.lowercase()
        return compareValues(id1, id2)
    }
}
