/*
 * Save callback for the staff edit form that reads all seven field states when invoked and passes
 * their current values to onSave.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class EditStaffSaveAction(
    private val onSave: (String, String, String, String, String, String, String) -> Unit,
    private val nombreState: MutableState<String>,
    private val usuarioState: MutableState<String>,
    private val rolState: MutableState<String>,
    private val sucursalState: MutableState<String>,
    private val oldPasswordState: MutableState<String>,
    private val newPasswordState: MutableState<String>,
    private val pinState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // All arguments are positional Strings, so their order must match onSave: nombre, usuario,
        // rol, sucursal, old password, new password, pin; swapping two still compiles.
        onSave(
            nombreState.value,
            usuarioState.value,
            rolState.value,
            sucursalState.value,
            oldPasswordState.value,
            newPasswordState.value,
            pinState.value
        )
    }
}
