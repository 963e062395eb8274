/*
 * Renders the expense form as a lazy-list item and records a submitted expense through
 * AppWorkspaceRepository. The submission runs in the supplied coroutine scope. The shared saving
 * flag is set on before the repository call and off after it. On success the form closes and
 * reloadKey is incremented so that code observing it reloads. On failure the form stays open and
 * shows an error message.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class GastoFormItem(
    private val showGastoForm: MutableState<Boolean>,
    private val actionError: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val token: String,
    private val reloadKey: MutableIntState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val context = LocalContext.current
        // The remember keys are the two state objects, so the dismiss lambda keeps its identity
        // across recompositions. Dismissing also clears any stale error.
        val onDismiss = remember(showGastoForm, actionError) {
            {
                showGastoForm.value = false
                actionError.value = null
            }
        }
        GastoFormCard(
            saving.value,
            actionError.value,
            onDismiss,
        ) { desc, monto ->
            scope.launch {
                saving.value = true
                actionError.value = null
                // Expenses are recorded as negative egress movements
                val mov = CajaMovimiento(
                    todayShortApp(),
                    "Gasto: $desc",
                    "Egreso",
                    -kotlin.math.abs(monto),
                )
                val ok = AppWorkspaceRepository.addMovimiento(context, token, mov)
                // saving is reset before ok is checked, so the form re-enables after both success
                // and failure.
                saving.value = false
                if (ok) {
                    showGastoForm.value = false
                    reloadKey.intValue += 1
                } else {
                    actionError.value = "No se pudo registrar el gasto."
                }
            }
        }
    }
}
