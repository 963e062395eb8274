/*
 * Builds error rows for lazy lists; each shows a message with a retry action that increments a
 * shared integer reload key. The composable lambda falls back to the text "Error" when the error
 * state is null.
 */
package com.dratetec

import android.content.Context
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

/** The patient list's error row. */
internal class PacientesErrorItem(
    private val uiState: MutableState<PacientesUiState>,
    private val context: Context,
    private val reloadKey: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The unchecked cast means this may only be invoked while uiState holds
        // PacientesUiState.Error; any other state throws ClassCastException here.
        val state = uiState.value as PacientesUiState.Error
        ErrorModuleBox(
            error = state.message,
            onRetry = {
                if (!context.blockIfMobileLicenseExpired()) {
                    // The key is bumped only when blockIfMobileLicenseExpired returns false, so a
                    // true result leaves the retry with no effect.
                    reloadKey.value += 1
                }
            }
        )
    }
}
