package com.dratetec

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private suspend fun eliminarStaffAction(
    token: String,
    userEmail: String,
    adminPassword: String,
    staff: StaffMember,
    isDeletingStaff: MutableState<Boolean>,
    actionMessage: MutableState<String>,
    actionIsError: MutableState<Boolean>,
    deletingStaff: MutableState<StaffMember?>,
    reloadKey: MutableIntState
) {
    // The old message is reset so a stale result never shows during deletion.
    isDeletingStaff.value = true
    actionMessage.value = ""
    actionIsError.value = false
    val result = eliminarStaffPocketBase(token, userEmail, adminPassword, staff.id, staff.staffName)
    isDeletingStaff.value = false
    if (result.ok) {
        // The deletion target is cleared and the list reloaded only on success; on failure it
        // stays selected.
        deletingStaff.value = null
        actionMessage.value = result.message
        actionIsError.value = false
        reloadKey.intValue += 1
    } else {
        actionMessage.value = result.message
        actionIsError.value = true
    }
}
