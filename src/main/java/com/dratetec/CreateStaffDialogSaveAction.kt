/*
 * Collects the six form fields from their state holders and hands them to the create callback when
 * invoked.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class CreateStaffDialogSaveAction(
    private val onCreate: (String, String, String, String, String, String) -> Unit,
    private val nombre: MutableState<String>,
    private val usuario: MutableState<String>,
    private val rol: MutableState<String>,
    private val sucursal: MutableState<String>,
    private val password: MutableState<String>,
    private val pin: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Values are read at call time, so the latest edits are sent; the order nombre, usuario,
        // rol, sucursal, password, pin must match the callback's parameters.
        onCreate(
            nombre.value,
            usuario.value,
            rol.value,
            sucursal.value,
            password.value,
            pin.value
        )
    }
}
