/*
 * Lazy-list item that shows the empty-orders card; its create callback opens the new-order form by
 * setting showOrdenForm to true.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EmptyOrdersItem(private val showOrdenForm: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EmptyOrdersCard(onCrear = { showOrdenForm.value = true })
    }
}
