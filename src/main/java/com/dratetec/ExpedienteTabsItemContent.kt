/*
 * Renders the expediente tab bar as a lazy-list item, backed by a shared selected-tab index.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ExpedienteTabsItemContent(
    private val selectedTab: MutableIntState,
    private val orderError: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        ExpedienteTabs(selectedTab.intValue) {
            // Storing the index in shared state lets whatever reads selectedTab show the chosen
            // tab.
            selectedTab.intValue = it
            // Switching tabs clears any pending order error
            orderError.value = null
        }
    }
}
