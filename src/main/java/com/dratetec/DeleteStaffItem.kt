/*
 * Renders the delete-confirmation card as a lazy list item and wires its buttons to the shared
 * state holders. Cancel goes to an EliminarStaffDismiss built over deletingStaff. Confirm launches
 * eliminarStaffAction with the typed admin password, the token and every state holder this class
 * received.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteStaffItem(
    private val deletingStaff: MutableState<StaffUsuario?>,
    private val isSaving: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val token: String,
    private val message: MutableState<String>,
    private val session: MutableState<SessionInfoUsuarios>,
    private val messageIsError: MutableState<Boolean>,
    private val reloadKey: MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Falls back to an empty user while no staff member is selected for deletion
        val toDelete = deletingStaff.value ?: StaffUsuario()
        val saving = isSaving.value

        // Keyed on the deletingStaff holder, so the dismiss handler is rebuilt only when a
        // different state object is supplied, not on every recomposition.
        val onCancel = remember(deletingStaff) { EliminarStaffDismiss(deletingStaff) }
        DeleteStaffCard(
            staffToDelete = toDelete,
            isSaving = saving,
            onCancel = onCancel,
            onConfirm = { adminPassword ->
                scope.launch {
                    // Each confirmation launches its own coroutine in the caller's scope, so the
                    // click callback returns at once.
                    eliminarStaffAction(
                        adminPassword = adminPassword,
                        token = token,
                        isSavingState = isSaving,
                        messageState = message,
                        sessionState = session,
                        messageIsErrorState = messageIsError,
                        deletingStaffState = deletingStaff,
                        reloadKeyState = reloadKey
                    )
                }
            }
        )
    }
}
