/*
 * Writes each edited password text into the admin password state given at construction.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class DeleteStaffCardPasswordUpdate(
    private val adminPassword: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        adminPassword.value = value
    }
}
