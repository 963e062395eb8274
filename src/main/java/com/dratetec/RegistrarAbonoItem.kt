/*
 * Lazy-list item that shows the payment form for one order; submitting launches the repository
 * call in the given scope. On success it closes the form by clearing ordenParaAbono, sets a status
 * message and bumps localReloadKey. On failure only the status message changes, and the form stays
 * open.
 */
package com.dratetec

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RegistrarAbonoItem(
    private val orden: OrdenTrabajo,
    private val ordenParaAbono: MutableState<OrdenTrabajo?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val token: String,
    private val statusMessage: MutableState<String?>,
    private val localReloadKey: MutableIntState
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        RegistrarAbonoInlineForm(orden = orden, onDismiss = { ordenParaAbono.value = null }, onSubmit = { monto, metodo, nota ->
            scope.launch {
                // No dispatcher switch here: the repository call moves its work to Dispatchers.IO itself.
                val ok = OpticaRepository.registrarAbonoOrden(context, token, orden, monto, metodo, nota)
                // Cancel and success both clear ordenParaAbono, which is how this item closes its
                // form.
                if (ok) {
                    ordenParaAbono.value = null
                    statusMessage.value = "Abono guardado y sincronizado."
                    localReloadKey.value += 1
                } else statusMessage.value = "No se pudo registrar el abono."
            }
        })
    }
}
