/*
 * Writes each edited issue-date text straight into the shared Compose state.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class FechaEmisionChangeHandler(private val fechaEmision: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        fechaEmision.value = it
    }
}
