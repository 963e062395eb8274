/*
 * Updates the wrapped Compose Boolean state with each value it is invoked with.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class PatQueratoconoSetter(private val patQueratocono: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        patQueratocono.value = value
    }
}
