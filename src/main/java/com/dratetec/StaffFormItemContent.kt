/*
 * Renders the staff create/edit card for a lazy list item and runs its callbacks as coroutines on
 * the given scope. Each composition reads the editing target, domain, branches and saving flag
 * from state, so a change to any of them recomposes the card. Creating delegates to
 * StaffSaveAction, while updating calls GestionUsuariosRepository.actualizarStaff directly. Both
 * paths share the same saving, message and error states. On a successful update the form closes,
 * the editing target clears and the reload counter is bumped.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StaffFormItemContent(
    private val showFormState: MutableState<Boolean>,
    private val editingStaffState: MutableState<StaffUsuario?>,
    private val dominioState: MutableState<String>,
    private val sucursalesState: MutableState<List<SucursalUsuarios>>,
    private val isSavingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val token: String,
    private val messageState: MutableState<String>,
    private val sessionState: MutableState<SessionInfoUsuarios>,
    private val messageIsErrorState: MutableState<Boolean>,
    private val reloadKeyState: MutableIntState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val editingStaff = editingStaffState.value
        val dominio = dominioState.value
        val sucursales = sucursalesState.value
        val isSaving = isSavingState.value
        StaffFormCard(
            editingStaff = editingStaff,
            dominio = dominio,
            sucursales = sucursales,
            isSaving = isSaving,
            onCancel = { showFormState.value = false; editingStaffState.value = null },
            onCreate = { nombre, usuario, rol, sucursal, password, pin ->
                scope.launch {
                    // The shared states are handed over so the create path can report through the
                    // same flags as the update path below.
                    StaffSaveAction(token, nombre, usuario, rol, sucursal, password, pin,
                        isSavingState, messageState, sessionState, dominioState,
                        messageIsErrorState, showFormState, editingStaffState, reloadKeyState).save()
                }
            },
            onUpdate = { staffEdit, nombre, usuario, rol, sucursal, oldPassword, newPassword, pin, activo ->
                scope.launch {
                    isSavingState.value = true
                    messageState.value = ""
                    // The domain is read from state when the coroutine runs, not the value
                    // captured during composition.
                    val (ok, msg) = GestionUsuariosRepository.actualizarStaff(token, staffEdit,
                        nombre, usuario, dominioState.value, rol, sucursal, oldPassword, newPassword, pin, activo)
                    isSavingState.value = false
                    messageState.value = msg
                    messageIsErrorState.value = !ok
                    // On failure the form stays open with the same editing target.
                    if (ok) {
                        showFormState.value = false
                        editingStaffState.value = null
                        reloadKeyState.value++
                    }
                }
            }
        )
    }
}
