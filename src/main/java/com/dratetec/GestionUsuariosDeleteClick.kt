/*
 * Marks the given staff member for deletion, closes the form, clears any edit selection and
 * empties the status message.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class GestionUsuariosDeleteClick(
    private val item: StaffUsuario,
    private val deletingStaff: MutableState<StaffUsuario?>,
    private val showForm: MutableState<Boolean>,
    private val editingStaff: MutableState<StaffUsuario?>,
    private val message: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        deletingStaff.value = item
        showForm.value = false
        editingStaff.value = null
        message.value = ""
    }
}
