package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CitasErrorItem(
    private val reloadKey: MutableIntState,
    private val error: MutableState<String?>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // A null error falls back to the generic "Error" text; an empty message is passed through
        // unchanged.
        val message = error.value ?: "Error"
        // The retry callback is kept across recompositions while the reload key state stays the same
        val onRetry = remember(reloadKey) { ReloadCitasAction(reloadKey) }
        ErrorModuleBox(
            error = message,
            onRetry = onRetry,
        )
    }
}
