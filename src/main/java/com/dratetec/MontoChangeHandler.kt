/*
 * Text-change callback that stores each new amount string, unparsed, into shared state.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

private class MontoChangeHandler(
    private val monto: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        monto.value = it
    }
}
