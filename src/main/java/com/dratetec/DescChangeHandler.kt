/*
 * Text-change callback that writes each new description string into the shared state.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

private class DescChangeHandler(
    private val desc: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        desc.value = it
    }
}
