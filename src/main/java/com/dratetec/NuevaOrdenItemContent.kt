package com.dratetec

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lazy-list item for the new-order form. All state is shared with the screen, so writes here
 * update other items on the next recomposition.
 */
private class NuevaOrdenItemContent(
    private val paciente: Paciente,
    private val showOrdenForm: MutableState<Boolean>,
    private val orderError: MutableState<String>,
    private val fichas: MutableState<List<FichaOptometrica>>,
    private val isSavingOrden: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val token: String,
    private val abonoMessage: MutableState<String>,
    private val localReloadKey: MutableIntState
) : LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        // Submit checks run in order: a save already in progress, then the total, diagnosis and
        // date, then the deposit. A blank or non-numeric deposit counts as 0.0.
        NuevaOrdenInlineForm(paciente = paciente, fichas = fichas.value, isSaving = isSavingOrden.value, errorMessage = orderError.value, onDismiss = {
            showOrdenForm.value = false
            orderError.value = ""
        }, onSubmit = { (diagnostico, notas, fechaEntrega, costoTotal, anticipo, ojoDerechoEsf, ojoDerechoCil, ojoDerechoEje, ojoIzqEsf, ojoIzqCil, ojoIzqEje, armazon, tratamientos) ->
            if (isSavingOrden.value) return@NuevaOrdenInlineForm
            val total = costoTotal.toDoubleOrNull()
            val pagado = anticipo.toDoubleOrNull() ?: 0.0
            if (total == null || diagnostico.isBlank() || fechaEntrega.isBlank()) {
                orderError.value = "Completa diagnóstico, fecha y total válidos antes de guardar."
                return@NuevaOrdenInlineForm
            }
            if (pagado < 0.0 || pagado > total) {
                // Example: with a total of 1500.0, a deposit of 2000 is rejected and the message
                // reads "entre 0 y 1500.0".
                orderError.value = "El anticipo inicial debe estar entre 0 y $total."
                return@NuevaOrdenInlineForm
            }
            scope.launch {
                // The flag is set before the IO call, so later submits return early while the save
                // runs.
                isSavingOrden.value = true
                val result = withContext(Dispatchers.IO) {
                    // notas is sent as both tratamiento and observacionesLaboratorio. armazon
                    // needs at least four entries, or indexing throws.
                    OpticaRepository.crearOrden(context = context, token = token, ficha = null, pacienteId = paciente.id, pacienteNombre = paciente.nombreCompleto, diagnostico = diagnostico, tratamiento = notas, fechaEntrega = fechaEntrega, costoTotal = total, pagado = pagado, observacionesLaboratorio = notas, ojoDerechoEsf = ojoDerechoEsf, ojoDerechoCil = ojoDerechoCil, ojoDerechoEje = ojoDerechoEje, ojoIzqEsf = ojoIzqEsf, ojoIzqCil = ojoIzqCil, ojoIzqEje = ojoIzqEje, armazonTipo = armazon[0], lenteOmaDestino = armazon[1], lenteOmaTratamiento = armazon[2], lenteTerminadoMatizado = armazon[3], tratamientosAdicionales = tratamientos)
                }
                // The flag is cleared before the result is checked, so the form is usable again
                // after a failure too.
                isSavingOrden.value = false
                // A null result means the order was not saved. The form stays open.
                if (result == null) {
                    orderError.value = "No se pudo guardar la orden. Revisa precio, campos y conexión."
                } else {
                    showOrdenForm.value = false
                    orderError.value = ""
                    abonoMessage.value = "Orden creada y enviada a laboratorio."
                    // Bumping the key makes anything keyed on it reload.
                    localReloadKey.value += 1
                }
            }
        })
    }
}
