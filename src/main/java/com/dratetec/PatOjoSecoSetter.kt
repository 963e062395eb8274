/*
 * Puts the Boolean argument into the held state, overwriting the old value.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class PatOjoSecoSetter(private val patOjoSeco: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        patOjoSeco.value = value
    }
}
