/*
 * Change handler that stores each edited domain in shared state after trimming surrounding
 * whitespace and lowercasing it.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class DomainConfigDomainChange(
    private val domainState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // For example, " Shop.COM " is stored as "shop.com".
        val safeDomain = it
            .trim()
            .lowercase()

        domainState.value = safeDomain
    }
}
