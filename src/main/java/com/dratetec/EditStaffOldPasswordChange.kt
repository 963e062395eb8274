/*
 * Change handler that writes each old password input into its state without any checks.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class EditStaffOldPasswordChange(
    private val oldPasswordState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        oldPasswordState.value = it
    }
}
