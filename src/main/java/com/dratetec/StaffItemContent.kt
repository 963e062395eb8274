/*
 * Builds one staff row of the lazy list from its index. It takes the StaffUsuario at that position
 * and builds edit and delete click handlers over the shared editing, deleting, form and message
 * states. It then passes the item and both handlers to StaffCard.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class StaffItemContent(
    private val items: List<StaffUsuario>,
    private val editingStaff: MutableState<StaffUsuario?>,
    private val deletingStaff: MutableState<StaffUsuario?>,
    private val showForm: MutableState<Boolean>,
    private val message: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Both handlers are remembered with the item and every state holder as keys, so they are
        // recreated only when the row shows a different staff member or a holder is swapped.
        val onEdit = remember(editingStaff, item, deletingStaff, showForm, message) {
            GestionUsuariosEditClick(item, editingStaff, deletingStaff, showForm, message)
        }
        val onDelete = remember(deletingStaff, item, showForm, editingStaff, message) {
            GestionUsuariosDeleteClick(item, deletingStaff, showForm, editingStaff, message)
        }

        StaffCard(item = item, onEdit = onEdit, onDelete = onDelete)
    }
}
