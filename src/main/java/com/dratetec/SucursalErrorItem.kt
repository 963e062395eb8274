/*
 * Shows the branch load error card in a lazy list item, with the current message and a retry
 * callback.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class SucursalErrorItem(
    private val reloadKey: androidx.compose.runtime.MutableIntState,
    private val errorMessage: androidx.compose.runtime.MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val message = this.errorMessage.value
        // Retry only increments the reload counter, e.g. 3 becomes 4.
        val retryLoad = remember(this.reloadKey) { { this.reloadKey.intValue = this.reloadKey.intValue + 1 } }
        SucursalErrorCard(message, retryLoad)
    }
}
