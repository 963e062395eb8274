/*
 * Assigns the given Boolean to the wrapped state so its readers recompose.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class PatEstrabismoSetter(private val patEstrabismo: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        patEstrabismo.value = value
    }
}
