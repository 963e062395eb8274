/*
 * Change handler that writes each nombre input into its state unchanged.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class EditStaffNombreChange(
    private val nombreState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        nombreState.value = it
    }
}
