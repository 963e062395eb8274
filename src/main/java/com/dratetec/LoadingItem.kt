/*
 * Renders the loading block as a lazy list item, showing whatever download message the shared
 * state currently holds.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LoadingItem(
    private val downloadMessage: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LoadingBlock(message = downloadMessage.value)
    }
}
