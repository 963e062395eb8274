/*
 * Save callback that passes the domain state's value to onSave, reading it when invoked rather
 * than when constructed.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class DomainConfigSaveAction(
    private val onSave: (String) -> Unit,
    private val domainState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onSave(domainState.value)
    }
}
