package com.dratetec

import java.util.Comparator

class StaffSucursalIdComparator : Comparator<StaffMember> {
    override fun compare(o1: StaffMember, o2: StaffMember): Int {
        // Lowercased so ordering ignores case, e.g. "b1" sorts before "C2".
        val valId1 = o1.sucursalId.lowercase()
        val valId2 = o2.sucursalId.lowercase()
        return compareValues(valId1,valId2)
    }
}
