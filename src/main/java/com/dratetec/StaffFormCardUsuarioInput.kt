/*
 * Usuario callback that lowercases input and strips all whitespace, so " Ab C" becomes "abc".
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class StaffFormCardUsuarioInput(private val usuario: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
            usuario.value = it.lowercase().replace(Regex("\\s+"), "")
        }
}
