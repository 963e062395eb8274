/*
 * Writes every typed password into the shared state holder unchanged, with no length limit or
 * filtering.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class CreateStaffDialogPasswordChange(
    private val password: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        password.value = value
    }
}
