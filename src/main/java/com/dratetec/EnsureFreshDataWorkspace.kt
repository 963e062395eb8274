/*
 * Brings the local workspace cache up to date with the remote record, trying the cheapest exits
 * first. Pending local edits stop any download and only schedule a sync, so unsent changes are not
 * overwritten. Otherwise a metadata fetch compares the remote updated stamp with the cached one. A
 * full fetch and save of the three arrays and the config happens only when forceRemote is set,
 * when there is no local data, or when the stamps differ.
 */
package com.dratetec

import android.content.Context
import android.util.Log

suspend fun ensureFreshDataWorkspace(context: Context, token: String, forceRemote: Boolean) {
    OpticaRepository.attachContext(context)
    var workspace = OpticaRepository.workspaceRef(context)
    val hadLocal = OpticaRepository.hasLocalExpedienteData(context, workspace)
    if (OpticaRepository.hasPending(context, workspace)) {
        OpticaRepository.scheduleBackgroundSync(context, token)
        return
    }
    if (token.isBlank()) return
    if (!forceRemote && hadLocal && OpticaRepository.recentlyCheckedWorkspace(context, workspace)) {
        return
    }

    val meta = OpticaRepository.fetchWorkspaceMeta(context, token) ?: return
    // The workspace ref is read again after each fetch, so the saves go to whichever workspace is
    // current at that point.
    workspace = OpticaRepository.workspaceRef(context)
    val cachedUpdated = OpticaRepository.loadCachedWorkspaceUpdated(context, workspace)
    // A blank remote stamp never counts as unchanged, so it always leads to a full download.
    if (!forceRemote && hadLocal && meta.updated.isNotBlank() && cachedUpdated == meta.updated) {
        OpticaRepository.markWorkspaceFreshCheck(context, workspace)
        Log.d(
            "OPTICA_REPO",
            "Expediente sin cambios remotos. Se usa caché local. workspace=${meta.recordId}, updated=${meta.updated}"
        )
        return
    }

    val snapshot = OpticaRepository.fetchWorkspace(context, token) ?: return
    val fichas = OpticaRepository.jsonArray(snapshot.recordJson, "fichas_clinicas")
    val pedidos = OpticaRepository.jsonArray(snapshot.recordJson, "pedidos")
    val transacciones = OpticaRepository.jsonArray(snapshot.recordJson, "transacciones")
    val config = OpticaRepository.jsonObjectFlexible(snapshot.recordJson, "configuracion")
    workspace = OpticaRepository.workspaceRef(context)
    OpticaRepository.saveArray(context, workspace, "fichas_clinicas", fichas)
    OpticaRepository.saveArray(context, workspace, "pedidos", pedidos)
    OpticaRepository.saveArray(context, workspace, "transacciones", transacciones)
    OpticaRepository.saveConfig(context, workspace, config)
    OpticaRepository.saveCachedWorkspaceUpdated(context, workspace, meta.updated)
    OpticaRepository.markWorkspaceFreshCheck(context, workspace)
}
