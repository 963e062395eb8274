/*
 * Save callback that hands onSave the cleanName fixed at construction on every invoke.
 */
package com.dratetec

class EditSucursalSaveAction(
    private val onSave: (String) -> Unit,
    private val cleanName: String
) : () -> Unit {
    override fun invoke() {
        onSave(cleanName)
    }
}
