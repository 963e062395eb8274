/*
 * Sends the admin password text, read when confirmation fires, to the delete callback.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class DeleteStaffCardConfirm(
    private val onDelete: (String) -> Unit,
    private val adminPassword: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onDelete(adminPassword.value)
    }
}
