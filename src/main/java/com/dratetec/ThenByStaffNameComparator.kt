package com.dratetec

import java.util.Comparator

class ThenByStaffNameComparator(private val previous: Comparator<StaffMember>) : Comparator<StaffMember> {
    override fun compare(o1: StaffMember, o2: StaffMember): Int {
        // The name, compared ignoring case, only breaks ties where the previous comparator returns
        // 0.
        val valComp = previous.compare(o1, o2)
        return if (valComp == 0) {
            val val1 = o1.staffName.lowercase()
            val val2 = o2.staffName.lowercase()
            compareValues(val1,val2)
        } else {
            valComp
        }
    }
}
