/*
 * Two overloads delete a staff member and report the outcome through Compose state. The internal
 * one first checks the administrator password for the session's email with
 * GestionUsuariosRepository, and only then deletes. The public one hands the token, email,
 * password, id and name to eliminarStaffPocketBase in one call. Both raise a busy flag for the
 * duration of the call and then set the message and error flag. On success both clear the pending
 * staff member and bump the reload counter.
 */
package com.dratetec

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun eliminarStaffAction(
    adminPassword: String,
    token: String,
    isSavingState: MutableState<Boolean>,
    messageState: MutableState<String>,
    sessionState: MutableState<SessionInfoUsuarios>,
    messageIsErrorState: MutableState<Boolean>,
    deletingStaffState: MutableState<StaffUsuario?>,
    reloadKeyState: MutableIntState,
) {
    isSavingState.value = true
    messageState.value = ""
    val email = sessionState.value.email
    val passwordOk = GestionUsuariosRepository.verificarPasswordAdmin(email, adminPassword)
    // A wrong password returns before any delete and leaves the pending staff member selected.
    if (!passwordOk) {
        isSavingState.value = false
        messageState.value = "Contraseña de administrador incorrecta."
        messageIsErrorState.value = true
        return
    }
    // Falls back to an empty StaffUsuario when none is selected
    val usuario = deletingStaffState.value ?: StaffUsuario()
    val (ok, msg) = GestionUsuariosRepository.eliminarStaff(token, usuario)
    isSavingState.value = false
    messageState.value = msg
    messageIsErrorState.value = !ok
    if (ok) {
        deletingStaffState.value = null
        // Changing the counter gives anything keyed on it a new value to reload from.
        reloadKeyState.value++
    }
}

/** The branch screen's staff delete (StaffMember): the administrator's password, then the delete. */
suspend fun eliminarStaffAction(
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
    isDeletingStaff.value = true
    actionMessage.value = ""
    actionIsError.value = false
    val result = eliminarStaffPocketBase(token, userEmail, adminPassword, staff.id, staff.staffName)
    isDeletingStaff.value = false
    if (result.ok) {
        deletingStaff.value = null
        actionMessage.value = result.message
        actionIsError.value = false
        reloadKey.intValue += 1
    } else {
        actionMessage.value = result.message
        actionIsError.value = true
    }
}
