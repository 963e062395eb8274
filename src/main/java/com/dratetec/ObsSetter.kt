/*
 * Writes the received string into the wrapped Compose state on each call.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class ObsSetter(private val obs: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        obs.value = it
    }
}
