/*
 * Change handler that writes each rol input into its state unchanged.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class EditStaffRolChange(
    private val rolState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        rolState.value = it
    }
}
