package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The LazyItemScope receiver means this can only be invoked inside a lazy list item block.
 */
class ActionMessageItem(
    private val actionMessage: String,
    private val actionIsError: Boolean,
    private val onDismissActionMessage: () -> Unit
) {
    @Composable
    fun LazyItemScope.invoke() {
        ActionMessageCard(
            actionMessage,
            actionIsError,
            onDismissActionMessage
        )
    }
}
