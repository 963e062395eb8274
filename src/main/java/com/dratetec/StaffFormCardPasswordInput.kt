/*
 * Text-change callback that writes each typed value, unchanged, into the shared password state.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class StaffFormCardPasswordInput(private val password: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
            password.value = it
        }
}
