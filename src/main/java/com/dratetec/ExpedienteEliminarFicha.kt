/*
 * Deletes a clinical record through the repository. On success it drops the record from the shown
 * list and bumps a reload key; on failure it only sets a status message.
 */
package com.dratetec

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun eliminarFicha(
    context: Context,
    token: String,
    ficha: FichaOptometrica,
    statusMessage: MutableState<String?>,
    fichas: MutableState<List<FichaOptometrica>>,
    localReloadKey: MutableIntState,
) {
    val eliminada = OpticaRepository.eliminarFichaClinica(context, token, ficha)
    if (eliminada) {
        statusMessage.value = "Ficha eliminada. El cambio se actualizará automáticamente."
        // Removes every entry with the same id, so duplicate entries go too.
        fichas.value = fichas.value.filterNot { it.id == ficha.id }
        localReloadKey.value += 1
    } else {
        statusMessage.value = "No se pudo eliminar la ficha."
    }
}
