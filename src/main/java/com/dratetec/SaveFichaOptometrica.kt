/*
 * Saves an optometric record through the repository, then either runs the success callback or sets
 * an error message, and always clears the saving flag.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal suspend fun saveFichaOptometrica(
    token: String,
    fichaData: FichaOptometrica,
    ficha: FichaOptometrica?,
    onSaved: () -> Unit,
    saveError: MutableState<String?>,
    isSaving: MutableState<Boolean>
) {
    try {
        val saved = OpticaRepository.upsertFichaClinica(token, fichaData, ficha?.sourceIndex)

        if (saved) {
            onSaved()
        } else {
            saveError.value = "No se pudo guardar la ficha."
        }
    } catch (e: Exception) {
        android.util.Log.e("FICHA", "Error guardando ficha", e)
        saveError.value = "Error guardando ficha."
    } finally {
        // Runs after success, failure or exception, so the caller's saving state never stays true.
        isSaving.value = false
    }
}
