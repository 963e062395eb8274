/*
 * Callable that hides the staff form and drops the staff record being edited, as one close action.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class CloseStaffForm(
    private val showForm: MutableState<Boolean>,
    private val editingStaff: MutableState<StaffUsuario?>
) : () -> Unit {
    override fun invoke() {
        showForm.value = false
        editingStaff.value = null
    }
}
