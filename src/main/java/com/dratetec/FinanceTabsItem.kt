/*
 * Lazy-list item that binds FinanceTabs to a shared selected-tab state, writing each newly chosen
 * tab index back into it.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal fun FinanceTabsItem(
    selectedTab: MutableIntState
): @Composable LazyItemScope.() -> Unit = {
    FinanceTabs(
            selectedTab.intValue,
            { selectedTab.intValue = it })
}
