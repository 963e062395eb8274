/*
 * Wraps an action-message card as lazy-list row content. ActionMessageItem takes fixed values and
 * a dismiss callback from the caller, while SucursalActionMessageItem reads its message and error
 * flag from state holders each time it composes.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ActionMessageItem(
    private val actionMessage: String,
    private val actionIsError: Boolean,
    private val onDismissActionMessage: () -> Unit
) {
    /**
     * Because this is an extension declared inside the class, it can only be called when both the
     * item and a LazyItemScope are in scope, for example within with(item).
     */
    @Composable
    fun LazyItemScope.invoke() {
        ActionMessageCard(
            actionMessage,
            actionIsError,
            onDismissActionMessage
        )
    }
}

/** The branch screen's message row, over its state holders (its dismiss empties the message). */
class SucursalActionMessageItem(
    private val actionMessage: androidx.compose.runtime.MutableState<String>,
    private val actionIsError: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading .value here subscribes this composable to both holders, so a change to either
        // one recomposes the card.
        val message = this.actionMessage.value
        val isError = this.actionIsError.value
        // Keyed on the holder, the same lambda is reused across recompositions until a different
        // state object is passed in.
        val dismissMessage = remember(this.actionMessage) { { this.actionMessage.value = "" } }
        ActionMessageCard(message, isError, dismissMessage)
    }
}
