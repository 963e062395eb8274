/*
 * Callback that clears the shared search query by writing an empty string into it.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class ClearSearchQueryAction(
    private val searchQuery: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        searchQuery.value = ""
    }
}
