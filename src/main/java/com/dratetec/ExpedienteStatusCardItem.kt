package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Lazy-list item that renders a fixed msg through ExpedienteStatusCard.
 */
private class ExpedienteStatusCardItem(private val msg: String) : LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        ExpedienteStatusCard(msg)
    }
}
