/*
 * Save callback that reads every form field's current value at the moment it is invoked and passes
 * those values to one of two handlers. In edit mode with an initial user, it calls onUpdate with
 * that user, all seven text fields including the old password, and the activo flag. Otherwise it
 * calls onSaveNew with six strings.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class StaffFormCardSaveAction(
    private val editing: Boolean,
    private val initial: StaffUsuario?,
    private val onUpdate: (
        StaffUsuario,
        String,
        String,
        String,
        String,
        String,
        String,
        String,
        Boolean
    ) -> Unit,
    private val onSaveNew: (
        String,
        String,
        String,
        String,
        String,
        String
    ) -> Unit,
    private val nombre: MutableState<String>,
    private val usuario: MutableState<String>,
    private val rol: MutableState<String>,
    private val sucursal: MutableState<String>,
    private val oldPassword: MutableState<String>,
    private val password: MutableState<String>,
    private val pin: MutableState<String>,
    private val activo: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
            // Both conditions are needed: editing with a null initial falls through to the create
            // path.
            if (editing && initial != null) {
                onUpdate(
                    initial,
                    nombre.value,
                    usuario.value,
                    rol.value,
                    sucursal.value,
                    oldPassword.value,
                    password.value,
                    pin.value,
                    activo.value
                )
            } else {
                // The create path leaves out oldPassword and activo.
                onSaveNew(nombre.value, usuario.value, rol.value, sucursal.value, password.value, pin.value)
            }
        }
}
