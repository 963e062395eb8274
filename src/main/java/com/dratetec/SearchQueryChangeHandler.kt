/*
 * Writes each new query into the shared search state, so any composable reading it recomposes.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class SearchQueryChangeHandler(private val searchQuery: MutableState<String>) {
    operator fun invoke(query: String) {
        searchQuery.value = query
    }
}
