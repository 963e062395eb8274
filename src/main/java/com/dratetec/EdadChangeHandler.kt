/*
 * Copies each edited age text into the shared Compose state.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class EdadChangeHandler(private val edad: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        edad.value = it
    }
}
