/*
 * Advances one cached order to its next status, then saves the workspace and tries to sync it. A
 * refresh is tried first, and if it fails the error is only logged, so the edit goes ahead on
 * whatever is cached. A row is advanced if it sits at the order's sourceIndex or shares its id. If
 * no row matches, nothing is saved and false is returned.
 */
package com.dratetec

import android.content.Context
import android.util.Log
import org.json.JSONArray

suspend fun actualizarEstadoOrdenCache(
    context: Context,
    token: String,
    orden: OrdenTrabajo
): Boolean {
    OpticaRepository.attachContext(context)
    try {
        ensureFreshDataWorkspace(context, token, false)
    } catch (e: Exception) {
        Log.e("OPTICA_REPO", "Actualizando estado en cache", e)
    }
    val workspace = OpticaRepository.workspaceRef(context)
    val ordenes = OpticaRepository.loadArray(context, workspace, "pedidos")
    var actualizado = false
    val ordenesActualizadas = JSONArray()
    for (i in 0 until ordenes.length()) {
        val objeto = ordenes.optJSONObject(i) ?: continue
        val actual = ordenFromJson(objeto, i)
        if ((orden.sourceIndex >= 0 && i == orden.sourceIndex) || actual.id == orden.id) {
            ordenesActualizadas.put(actual.copy(estado = siguienteEstadoPedido(actual.estado)).toJson())
            actualizado = true
        } else {
            ordenesActualizadas.put(objeto)
        }
    }
    if (!actualizado) return false
    OpticaRepository.saveArray(context, workspace, "pedidos", ordenesActualizadas)
    // Pending stays set unless the sync reports success, so a failed upload remains marked for a
    // later retry.
    OpticaRepository.setPending(context, workspace, true)
    if (OpticaRepository.syncCachedWorkspace(context, token)) {
        OpticaRepository.setPending(context, workspace, false)
    }
    return true
}
