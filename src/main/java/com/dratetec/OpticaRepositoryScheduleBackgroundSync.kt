/*
 * Runs one background upload of the cached workspace and decides what to do with the pending flag.
 * A successful upload clears the flag only while expectedVersion still equals pendingVersion,
 * which is read under the repository lock. Otherwise another sync is scheduled once syncInProgress
 * is reset. A failed upload or an exception enqueues a pending sync tagged with its reason.
 */
package com.dratetec

import android.content.Context
import android.util.Log

private suspend fun OpticaRepository.scheduleBackgroundSyncWork(context: Context, token: String, expectedVersion: Long) {
    var retryAfterSync = false
    try {
        val workspaceRef = workspaceRef(context)
        val ok = syncCachedWorkspace(context, token)
        if (!ok) {
            Log.e("OPTICA_REPO", "Sincronización en segundo plano quedó pendiente.")
            encolarSincronizacionPendiente(context, token, "reintento_por_fallo")
        } else {
            // Example: this run was started for version 5, and a save during the upload moved
            // pendingVersion to 6, so the flag stays set.
            val isLatestVersion = synchronized(this) { expectedVersion == pendingVersion }
            if (isLatestVersion) {
                setPending(context, workspaceRef, false)
                Log.d("OPTICA_REPO", "Sincronización en segundo plano completada.")
            } else {
                // Hubo cambios locales nuevos durante la subida: se reprograma al terminar.
                retryAfterSync = true
                Log.d("OPTICA_REPO", "Sincronización completada, pero hay cambios nuevos pendientes. Se reintentará.")
            }
        }
    } catch (e: Exception) {
        Log.e("OPTICA_REPO", "Error en sincronización en segundo plano", e)
        encolarSincronizacionPendiente(context, token, "reintento_por_error")
    } finally {
        syncInProgress = false
        if (retryAfterSync) scheduleBackgroundSync(context, token)
    }
}
