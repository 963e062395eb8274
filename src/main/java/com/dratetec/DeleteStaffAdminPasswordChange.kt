/*
 * Writes each edited admin password value into its shared state holder unchanged, with no checks.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class DeleteStaffAdminPasswordChange(
    private val adminPassword: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        adminPassword.value = value
    }
}
