package com.dratetec

import android.content.Context
import org.json.JSONArray

suspend fun eliminarFichaClinica(context: Context, ficha: FichaOptometrica, token: String): Boolean {
    OpticaRepository.attachContext(context)
    val workspace = OpticaRepository.workspaceRef(context)
    val fichas = OpticaRepository.loadArray(context, workspace, "fichas_clinicas")
    val fichaActual = ficha.toJson()
    val key = OpticaRepository.stableArrayKey(fichaActual, "id")
    // Without a stable key nothing is changed or recorded, and false is returned.
    if (key.isBlank()) return false

    val nuevas = JSONArray()
    for (i in 0 until fichas.length()) {
        val actual = fichas.optJSONObject(i) ?: continue
        val actualKey = OpticaRepository.stableArrayKey(actual, "id")
        // A row goes if it shares the key, so duplicates of the key are all dropped. The row at
        // sourceIndex counts only while it is still this ficha: the array may have changed since.
        val sameRow = ficha.sourceIndex >= 0 && i == ficha.sourceIndex && actualKey == key
        val sameKey = actualKey == key
        if (!sameKey && !sameRow) {
            nuevas.put(actual)
        }
    }

    OpticaRepository.saveArray(context, workspace, "fichas_clinicas", nuevas)
    OpticaRepository.addDeletedExpedienteKey(context, workspace, "fichas_clinicas", key)
    // This version is the one handed to the scheduled sync below.
    val version = OpticaRepository.nextPendingVersion()
    OpticaRepository.setPending(context, workspace, true)
    OpticaSyncStatusStore.marcarPendiente(context.applicationContext, "Ficha eliminada localmente. Pendiente de subida.")
    OpticaSyncNotificationHelper.mostrarPendiente(context.applicationContext, "Ficha eliminada. Se actualizará automáticamente.")
    // With a blank token the deletion stays local and pending, and true is still returned.
    if (token.isNotBlank()) {
        OpticaRepository.scheduleBackgroundSync(context, token, version)
        OpticaRepository.encolarSincronizacionPendiente(context, token, "eliminar_ficha")
    }
    return true
}
