/*
 * Renders the inventory error in a box whose retry action bumps the shared reload counter.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.InventarioErrorItem(
    reloadKey: MutableIntState,
    error: MutableState<String?>
) {
    // A null error falls back to generic text.
    ErrorModuleBox(error = error.value ?: "Error") {
        reloadKey.intValue += 1
    }
}
