/*
 * Lets the patient header be placed as an item inside a lazy list.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ExpedienteHeaderItem(
    paciente: Paciente,
    onBack: () -> Unit,
) = ExpedienteHeader(paciente, onBack)
