/*
 * Saves a work order through the repository while a flag marks the save as in progress. It then
 * either closes the form with a status message and bumps the reload key, or leaves the form open
 * with an error.
 */
package com.dratetec

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun guardarOrden(
    context: Context,
    token: String,
    orden: OrdenTrabajo,
    isSavingOrden: MutableState<Boolean>,
    orderError: MutableState<String?>,
    showOrdenForm: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    localReloadKey: MutableIntState,
) {
    isSavingOrden.value = true
    orderError.value = null
    val guardado = OpticaRepository.guardarOrdenTrabajo(context, token, orden)
    // Cleared before the result is checked, so both branches leave the flag false.
    isSavingOrden.value = false
    if (guardado) {
        showOrdenForm.value = false
        statusMessage.value = "Orden guardada y sincronizada."
        localReloadKey.value += 1
    } else {
        orderError.value = "No se pudo guardar la orden."
    }
}
