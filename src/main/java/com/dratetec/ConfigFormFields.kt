/*
 * Renders two labeled text fields for the professional's name and registration, each writing edits
 * back into the shared config state as a copy with one field replaced.
 */
package com.dratetec

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.ConfigFormFields(config: MutableState<OpticaSucursalConfig>) {
    // The update lambda is remembered per config state object, so recomposition reuses the same
    // callback rather than creating a new one.
    ConfigTextField("Nombre y título", config.value.profNombre, remember(config) {
        { v: String -> config.value = config.value.copy(profNombre = v) }
    }, "Ej: Dr. Juan Pérez - Optómetra", capitalization = KeyboardCapitalization.Words)
    Spacer(Modifier.height(12.dp))
    ConfigTextField("Registro / Colegiatura / MSP", config.value.profRegistro, remember(config) {
        { v: String -> config.value = config.value.copy(profRegistro = v) }
    }, "Ej: Reg. #12345")
}
