/*
 * Callable that hides the expense form and clears the action error by writing both states.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

private class ClearGastoFormAction(
    private val showGastoForm: MutableState<Boolean>,
    private val actionError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        showGastoForm.value = false
        actionError.value = null
    }
}
