/*
 * Lazy-list item that renders the expediente status card with the message given at construction.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ExpedienteStatusCardItem(private val msg: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ExpedienteStatusCard(msg)
    }
}
