/*
 * Sends one staff creation request built from fixed form values plus the session's current license
 * key and domain, and copies the outcome into shared UI state. save suspends on the repository, so
 * callers must run it in a coroutine.
 */
package com.dratetec

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class StaffSaveAction(
    private val token: String,
    private val nombre: String,
    private val usuario: String,
    private val rol: String,
    private val sucursal: String,
    private val password: String,
    private val pin: String,
    private val isSaving: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val session: MutableState<SessionInfoUsuarios>,
    private val dominio: MutableState<String>,
    private val messageIsError: MutableState<Boolean>,
    private val showForm: MutableState<Boolean>,
    private val editingStaff: MutableState<StaffUsuario?>,
    private val reloadKey: MutableIntState
) {
    suspend fun save() {
        isSaving.value = true
        // Clearing first hides any earlier result while the request is pending.
        message.value = ""
        val (ok, msg) = GestionUsuariosRepository.crearStaff(
            token = token,
            licenseKey = session.value.licenseKey,
            nombre = nombre,
            usuario = usuario,
            dominio = dominio.value,
            rol = rol,
            sucursal = sucursal,
            password = password,
            pin = pin
        )
        isSaving.value = false
        message.value = msg
        messageIsError.value = !ok
        // On success the form closes, editing is cleared and the reload counter rises by one, e.g.
        // 3 to 4; on failure the form stays open beside the error message.
        if (ok) {
            showForm.value = false
            editingStaff.value = null
            reloadKey.intValue = reloadKey.intValue + 1
        }
    }
}
