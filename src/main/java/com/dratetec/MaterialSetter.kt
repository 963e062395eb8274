/*
 * Assigns each incoming string to the held state, replacing the previous value.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class MaterialSetter(private val material: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        material.value = it
    }
}
