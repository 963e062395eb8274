/*
 * Forwards each Boolean it is called with into the captured Compose state.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class PatConjuntivitisSetter(private val patConjuntivitis: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        patConjuntivitis.value = value
    }
}
