/*
 * When invoked, passes the admin password's current value to the confirm callback, read at call
 * time.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class DeleteStaffAction(
    private val onConfirm: (String) -> Unit,
    private val adminPassword: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onConfirm(adminPassword.value)
    }
}
