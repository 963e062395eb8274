/*
 * Handles the add click by checking conditions in order, then either posting an error message or
 * opening the form. An empty sucursales list is checked first, so its error wins even if the
 * domain is also invalid.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class GestionUsuariosAddClick(
    private val sucursales: MutableState<List<SucursalUsuarios>>,
    private val message: MutableState<String>,
    private val messageIsError: MutableState<Boolean>,
    private val dominio: MutableState<String>,
    private val editingStaff: MutableState<StaffUsuario?>,
    private val deletingStaff: MutableState<StaffUsuario?>,
    private val showForm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        when {
            sucursales.value.isEmpty() -> {
                message.value = "Primero debe existir al menos una sucursal."
                messageIsError.value = true
            }
            // A blank domain or the exact default "@optica.com" counts as unset, while a value
            // such as "@otra.com" passes.
            dominio.value.isBlank() || dominio.value == "@optica.com" -> {
                message.value = "Primero configure un dominio corporativo válido."
                messageIsError.value = true
            }
            else -> {
                // Clearing both selections before showing the form opens it with no staff member
                // to edit.
                editingStaff.value = null
                deletingStaff.value = null
                showForm.value = true
                message.value = ""
            }
        }
    }
}
