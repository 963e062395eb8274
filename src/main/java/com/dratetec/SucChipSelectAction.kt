package com.dratetec

import androidx.compose.runtime.MutableState

class SucChipSelectAction(
    private val option: String,
    private val selected: MutableState<String>
) {
    /**
     * Reselecting the same option keeps it selected; there is no toggle-off.
     */
    operator fun invoke() {
        selected.value = option
    }
}
