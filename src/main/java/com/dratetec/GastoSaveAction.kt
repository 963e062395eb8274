package com.dratetec

import androidx.compose.runtime.MutableState

/**
 * Passes the trimmed description and the parsed amount. The amount is nullable, so onSave must
 * handle a null value.
 */
private class GastoSaveAction(
    private val onSave: (String, Double?) -> Unit,
    private val desc: MutableState<String>,
    private val monto: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onSave(
            desc.value.trim(),
            toDoubleOrNullApp(monto.value)
        )
    }
}
