package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ErrorItemContent(
    private val localReloadKey: MutableIntState,
    private val error: MutableState<String?>,
) {
    /**
     * A null error still renders the box, using a fallback message instead of hiding it.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Retry bumps the reload key to trigger a fresh load
        ErrorBox(error.value ?: "Error desconocido") { localReloadKey.intValue++ }
    }
}
