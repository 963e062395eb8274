/*
 * Runs a sync right away and mirrors its result. Success clears the pending flag and records a
 * synced status. Failure sets the flag and records a pending status. The result is returned
 * unchanged.
 */
package com.dratetec

import android.content.Context

internal suspend fun OpticaRepository.sincronizarPendienteAhoraWork(context: Context, token: String): Boolean {
    attachContext(context)
    val workspaceRef = workspaceRef(context)
    val ok = syncCachedWorkspace(context, token)
    if (ok) {
        setPending(context, workspaceRef, false)
        OpticaSyncStatusStore.marcarSincronizado(context.applicationContext, "Datos sincronizados con la nube.")
    } else {
        setPending(context, workspaceRef, true)
        OpticaSyncStatusStore.marcarPendiente(context.applicationContext, "Pendiente de subida. Se reintentará con internet.")
    }
    return ok
}
