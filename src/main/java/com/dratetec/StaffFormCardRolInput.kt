/*
 * Text-change callback that writes each typed value, unchanged, into the shared rol state.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class StaffFormCardRolInput(private val rol: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
            rol.value = it
        }
}
