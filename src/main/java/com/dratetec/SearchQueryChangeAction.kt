/*
 * Text-change callback that writes each new input string straight into the shared search query
 * state.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class SearchQueryChangeAction(
    private val searchQuery: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        searchQuery.value = it
    }
}
