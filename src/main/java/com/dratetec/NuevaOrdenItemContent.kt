/*
 * Inline new-order form for one patient inside a lazy list, plus the item that checks and saves
 * what the form returns. NuevaOrdenInlineForm keeps sixteen text fields, trims them on save and
 * packs them into NuevaOrdenDatos. NuevaOrdenItemContent destructures that, checks total,
 * diagnosis, date and deposit, then saves an OrdenTrabajo on Dispatchers.IO. Shared MutableState
 * carries the outcome back to the rest of the screen: isSavingOrden disables saving, orderError
 * shows in the form, and on success the form closes and localReloadKey is bumped.
 */
package com.dratetec

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * None of these MutableState values is owned here: the submit path writes to them, and anything
 * else reading the same instances sees the change.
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
    private val statusMessage: MutableState<String>,
    private val localReloadKey: MutableIntState
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // A second tap while a save is running is ignored. costoTotal must parse as a number, and
        // diagnosis and date must not be blank; an empty or unparsable anticipo counts as 0.0, so
        // total "1200" with anticipo "" saves abono 0.0 and saldo 1200.0.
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
                // The deposit must lie in 0..total inclusive: with total 1200.0, anticipo "1500"
                // is rejected, while "1200" passes and gives saldo 0.0.
                orderError.value = "El anticipo inicial debe estar entre 0 y $total."
                return@NuevaOrdenInlineForm
            }
            scope.launch {
                // Set before the IO call so the form shows "Guardando..." and its save button
                // stays disabled until the result comes back.
                isSavingOrden.value = true
                // The id is ORD- plus the last six digits of the current millis, so a value ending
                // in 987654 gives ORD-987654. cristales joins armazon[3] and tratamientos with " ·
                // " and drops blanks, so "Matizado" and "" give just "Matizado".
                val result = withContext(Dispatchers.IO) {
                    // The order keeps the frame, OMA and finish choices in its lenses; diagnosis,
                    // notes and refraction have no field in OrdenTrabajo.
                    OpticaRepository.guardarOrdenTrabajo(context = context, token = token, orden = OrdenTrabajo(id = "ORD-${System.currentTimeMillis().toString().takeLast(6)}", pacDoc = paciente.doc, pacNombre = paciente.nombre, fechaEntrega = fechaEntrega, total = total, abono = pagado, saldo = total - pagado, lentesParam = LentesOrden(diseno = armazon[1], material = armazon[2], armazon = armazon[0], cristales = listOf(armazon[3], tratamientos).filter { it.isNotBlank() }.joinToString(" · "))))
                }
                isSavingOrden.value = false
                // A false result means the order was not saved. The form stays open.
                if (!result) {
                    orderError.value = "No se pudo guardar la orden. Revisa precio, campos y conexión."
                } else {
                    showOrdenForm.value = false
                    orderError.value = ""
                    statusMessage.value = "Orden creada y enviada a laboratorio."
                    // Incrementing the counter changes a state value, so composables that read
                    // localReloadKey recompose and can reload.
                    localReloadKey.value += 1
                }
            }
        })
    }
}

/** The new-order form's values, in the order the form hands them on; armazon holds tipo, OMA destino, OMA tratamiento and terminado matizado. */
private data class NuevaOrdenDatos(
    val diagnostico: String, val notas: String, val fechaEntrega: String, val costoTotal: String, val anticipo: String,
    val ojoDerechoEsf: String, val ojoDerechoCil: String, val ojoDerechoEje: String,
    val ojoIzqEsf: String, val ojoIzqCil: String, val ojoIzqEje: String,
    val armazon: List<String>, val tratamientos: String
)

/**
 * Renders one single-line field per label, an optional error line, and the cancel and save
 * buttons; the values live in local state and leave only through onSubmit.
 */
@Composable
private fun NuevaOrdenInlineForm(
    paciente: Paciente,
    fichas: List<FichaOptometrica>,
    isSaving: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onSubmit: (NuevaOrdenDatos) -> Unit
) {
    /**
     * The order matters: indices 0 to 10 map to the NuevaOrdenDatos fields in turn, 11 to 14
     * become armazon, and 15 becomes tratamientos.
     */
    val labels = listOf("Diagnóstico", "Notas", "Fecha de entrega", "Costo total", "Anticipo", "OD esfera", "OD cilindro", "OD eje",
        "OI esfera", "OI cilindro", "OI eje", "Armazón", "Lente OMA destino", "Lente OMA tratamiento", "Terminado / matizado", "Tratamientos adicionales")
    /**
     * Keyed on paciente.doc, so the fields reset only when the patient changes; the diagnosis
     * field is prefilled from the first ficha, or left empty if there is none.
     */
    val campos = remember(paciente.doc) { labels.mapIndexed { i, _ -> mutableStateOf(if (i == 0) fichas.firstOrNull()?.diag.orEmpty() else "") } }
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text("Nueva orden · ${paciente.nombre}", color = OpticaThemeRuntime.text, fontWeight = FontWeight.Bold)
        labels.zip(campos).forEach { (label, state) ->
            OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        if (!errorMessage.isNullOrBlank()) Text(errorMessage, color = ExpRed, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onDismiss) { Text("Cancelar") }
            // subList(11, 15) takes indices 11 through 14, the four frame and lens fields.
            TextButton(enabled = !isSaving, onClick = {
                val v = campos.map { it.value.trim() }
                onSubmit(NuevaOrdenDatos(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v.subList(11, 15), v[15]))
            }) { Text(if (isSaving) "Guardando..." else "Guardar orden") }
        }
    }
}
