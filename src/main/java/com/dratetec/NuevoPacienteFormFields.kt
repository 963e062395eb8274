/*
 * Draws the identity block and the contact block of the new-patient form as text fields separated
 * by 12.dp spacers, each bound to a MutableState owned by the caller. Both entry points extend
 * ColumnScope, so they must be called inside a Column. Of all these fields, only the document and
 * name fields clear errorMessage when edited.
 */
package com.dratetec

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

class NuevoPacienteFormFields(
    private val tipoDoc: MutableState<String>,
    private val doc: MutableState<String>,
    private val errorMessage: MutableState<String>,
    private val nombre: MutableState<String>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        AppPacienteTextField(
            label = "Tipo de documento",
            value = tipoDoc.value,
            onValueChange = { tipoDoc.value = it },
            placeholder = "Cédula, DNI, Pasaporte",
            capitalization = KeyboardCapitalization.Words
        )

        Spacer(Modifier.height(12.dp))

        // The trim runs on every keystroke, so leading and trailing spaces never reach doc: typing
        // " 0912 " stores "0912".
        AppPacienteTextField(
            label = "DNI / Cédula",
            value = doc.value,
            onValueChange = {
                doc.value = it.trim()
                errorMessage.value = ""
            },
            placeholder = "Ej: 0999999999",
            keyboardType = KeyboardType.Text
        )

        Spacer(Modifier.height(12.dp))

        // The name is stored exactly as typed, inner and outer spaces kept, unlike the document
        // number.
        AppPacienteTextField(
            label = "Nombre completo",
            value = nombre.value,
            onValueChange = {
                nombre.value = it
                errorMessage.value = ""
            },
            placeholder = "Ej: Juan Pérez",
            capitalization = KeyboardCapitalization.Words
        )
    }
}

/**
 * These fields pass label, value, callback and placeholder by position. Their edits store the text
 * as typed and leave errorMessage as it is.
 */
@Composable
internal fun ColumnScope.NuevoPacienteContactoFields(
    tel: MutableState<String>,
    mail: MutableState<String>,
    direccion: MutableState<String>,
    ciudad: MutableState<String>,
) {
    AppPacienteTextField("Teléfono", tel.value, { tel.value = it }, "Ej: 0999999999", keyboardType = KeyboardType.Phone)
    Spacer(Modifier.height(12.dp))
    AppPacienteTextField("Correo electrónico", mail.value, { mail.value = it }, "correo@ejemplo.com", keyboardType = KeyboardType.Email)
    Spacer(Modifier.height(12.dp))
    AppPacienteTextField("Dirección", direccion.value, { direccion.value = it }, "Dirección del paciente", capitalization = KeyboardCapitalization.Sentences)
    Spacer(Modifier.height(12.dp))
    AppPacienteTextField("Ciudad", ciudad.value, { ciudad.value = it }, "Ciudad", capitalization = KeyboardCapitalization.Words)
}
