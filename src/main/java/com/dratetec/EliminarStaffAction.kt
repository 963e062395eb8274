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
    // The admin password is checked against the session email before any delete request is sent.
    val email = sessionState.value.email
    val sessionValid = GestionUsuariosRepository.verificarPasswordAdmin(email, adminPassword)
    // A wrong password returns early, keeping the selection and leaving reloadKey untouched.
    if (!sessionValid) {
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
    // Only a successful delete clears the selection and bumps reloadKey.
    if (ok) {
        deletingStaffState.value = null
        reloadKeyState.value++
    }
}
