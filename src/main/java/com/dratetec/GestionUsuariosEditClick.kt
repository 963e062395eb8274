/*
 * Opens the form to edit the given staff member, clears any pending deletion and empties the
 * status message.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class GestionUsuariosEditClick(
    private val item: StaffUsuario,
    private val editingStaff: MutableState<StaffUsuario?>,
    private val deletingStaff: MutableState<StaffUsuario?>,
    private val showForm: MutableState<Boolean>,
    private val message: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        editingStaff.value = item
        deletingStaff.value = null
        showForm.value = true
        message.value = ""
    }
}
