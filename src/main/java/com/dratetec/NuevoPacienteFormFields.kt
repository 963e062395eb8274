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

        // Editing the document or name clears errorMessage. Editing tipoDoc does not.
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
