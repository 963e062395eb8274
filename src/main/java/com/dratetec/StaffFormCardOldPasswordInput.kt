/*
 * Text-change callback that writes each typed value, unchanged, into the shared oldPassword state.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class StaffFormCardOldPasswordInput(private val oldPassword: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
            oldPassword.value = it
        }
}
