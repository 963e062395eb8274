/*
 * Updates one staff member from form input and reflects progress and outcome in Compose state: a
 * busy flag is set, the save call is awaited, then the message, error flag, edit target and reload
 * counter are updated.
 */
package com.dratetec

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun editarStaffAction(
    token: String,
    staff: StaffMember,
    nombre: String,
    usuario: String,
    rolStaff: String,
    sucursalAsignada: String,
    oldPassword: String,
    newPassword: String,
    pin: String,
    isEditingStaff: MutableState<Boolean>,
    actionMessage: MutableState<String>,
    actionIsError: MutableState<Boolean>,
    licenseState: MutableState<LicenseAccessState>,
    editingStaff: MutableState<StaffMember?>,
    reloadKey: MutableIntState
) {
    isEditingStaff.value = true
    actionMessage.value = ""
    actionIsError.value = false
    // The active flag is taken from the existing member, not from the form, so it goes to the save
    // call as it was.
    val result = editarStaffPocketBase(
        token,
        staff.id,
        licenseState.value.corporateDomain,
        nombre,
        usuario,
        rolStaff,
        sucursalAsignada,
        oldPassword,
        newPassword,
        pin,
        staff.isActive
    )

    isEditingStaff.value = false
    if (result.ok) {
        editingStaff.value = null
        actionMessage.value = result.message
        actionIsError.value = false
        // Incrementing gives a new value after every successful save, even repeated ones.
        reloadKey.intValue += 1
    } else {
        actionMessage.value = result.message
        actionIsError.value = true
    }
}
