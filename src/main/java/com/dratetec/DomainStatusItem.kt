/*
 * Renders DomainStatusCard as a lazy-list row, passing the corporate domain and the edit callback
 * through unchanged.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class DomainStatusItem(
    private val corporateDomain: String,
    private val onEditDomain: () -> Unit
) {
    @Composable
    fun LazyItemScope.invoke() {
        DomainStatusCard(
            corporateDomain,
            onEditDomain
        )
    }
}
