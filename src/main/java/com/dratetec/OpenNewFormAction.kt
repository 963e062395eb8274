/*
 * Click handler that opens the form for a new item: the editing target is set to null and any
 * earlier action error is dropped.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class OpenNewFormAction(
    private val editing: MutableState<InventarioItem?>,
    private val showForm: MutableState<Boolean>,
    private val actionError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        editing.value = null
        showForm.value = true
        actionError.value = null
    }
}
