/*
 * Replaces the wrapped string state's value with whatever string it receives.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class DisenoSetter(private val diseno: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        diseno.value = it
    }
}
