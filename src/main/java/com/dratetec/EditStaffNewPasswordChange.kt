/*
 * Change handler that writes each new password input into its state without any checks.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class EditStaffNewPasswordChange(
    private val newPasswordState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        newPasswordState.value = it
    }
}
