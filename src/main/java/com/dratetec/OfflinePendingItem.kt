/*
 * Draws the offline and pending-sync card as a lazy list item, passing the offline flag, pending
 * flag and sync message read from shared state so it recomposes when any of them changes.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class OfflinePendingItem(
    private val isOfflineMode: MutableState<Boolean>,
    private val syncPending: MutableState<Boolean>,
    private val syncMessage: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        OfflinePendingCard(
            isOfflineMode = isOfflineMode.value,
            syncPending = syncPending.value,
            syncMessage = syncMessage.value
        )
    }
}
