package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class ActionMessageItem(
    private val actionMessage: androidx.compose.runtime.MutableState<String>,
    private val actionIsError: androidx.compose.runtime.MutableState<Boolean>
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val message = this.actionMessage.value
        val isError = this.actionIsError.value
        // Remembered per state holder, so the card gets one stable dismiss lambda; dismissing sets
        // the message to empty.
        val dismissMessage = remember(this.actionMessage) { { this.actionMessage.value = "" } }
        ActionMessageCard(message, isError, dismissMessage)
    }
}
