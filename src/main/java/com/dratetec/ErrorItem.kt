package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Error box whose retry bumps the reload key.
internal fun ErrorItem(
    reloadKey: MutableIntState,
    error: MutableState<String?>
): @Composable LazyItemScope.() -> Unit = {
    val message = (error.value ?: "Error")
    ErrorModuleBox(message, { reloadKey.intValue = reloadKey.intValue + 1 })
}
