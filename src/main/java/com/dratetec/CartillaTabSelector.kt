/*
 * Callback that stores the chosen tab's name, not the tab itself, in the selected-tab string
 * state.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class CartillaTabSelector(
    private val selectedTab: MutableState<String>
) : (HerramientaTab) -> Unit {
    override fun invoke(it: HerramientaTab) {
        selectedTab.value = it.name
    }
}
