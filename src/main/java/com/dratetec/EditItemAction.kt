/*
 * Click handler that opens the form for a given item and clears any earlier action error.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class EditItemAction(
    private val item: InventarioItem,
    private val editing: MutableState<InventarioItem?>,
    private val showForm: MutableState<Boolean>,
    private val actionError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Storing the item here, where OpenNewFormAction stores null, is what tells the two
        // actions apart.
        editing.value = item
        showForm.value = true
        actionError.value = null
    }
}
