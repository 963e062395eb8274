/*
 * Renders the birth date, age, gender and occupation inputs of a new-patient form, to be placed
 * inside a Column. Edits are written straight into the caller-owned MutableState values, while the
 * age shown comes from a read-only State the caller supplies.
 */
package com.dratetec

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.NuevoPacienteFormRow(
    genero: MutableState<String>,
    ocupacion: MutableState<String>,
    fechaNac: MutableState<String>,
    edadCalculada: State<String>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Both fields have weight 1f, so they split the row's width equally after the 10.dp gap;
        // the date text is assigned unchanged, with no check of the YYYY-MM-DD shape here.
        AppPacienteTextField("Fecha nacimiento", fechaNac.value, { fechaNac.value = it }, "YYYY-MM-DD", modifier = Modifier.weight(1f), keyboardType = KeyboardType.Number)
        // The age is derived from the birth date, so the field ignores edits
        AppPacienteTextField("Edad", edadCalculada.value, { }, "Auto", modifier = Modifier.weight(1f), enabled = false)
    }
    Spacer(Modifier.height(12.dp))
    // Gender is free text; the placeholder only suggests values and nothing limits input to them.
    AppPacienteTextField("Género", genero.value, { genero.value = it }, "Masculino / Femenino / Otro", capitalization = KeyboardCapitalization.Words)
    Spacer(Modifier.height(12.dp))
    AppPacienteTextField("Ocupación", ocupacion.value, { ocupacion.value = it }, "Ej: Estudiante, Contador, Docente...", capitalization = KeyboardCapitalization.Sentences)
}
