/*
 * Uploads pending patient-record changes to the cloud as WorkManager background work, using a
 * session token taken from the work's input data or, if that is absent, from the saved session
 * preferences. Each outcome is recorded both in OpticaSyncStatusStore, as a status message, and as
 * a notification. Success happens only when the repository reports the pending data synced; a
 * missing token, a false result or any exception all return retry so WorkManager runs the job
 * again later.
 */
package com.dratetec

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class ExpedienteSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        val sesionPrefs = context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE)

        val token = inputData.getString("token")
            ?: sesionPrefs.getString("pb_token", "")
            ?: ""

        // With no usable token the repository is never called, and the status tells the user to
        // log in again.
        if (token.isBlank()) {
            OpticaSyncStatusStore.marcarPendiente(
                context,
                "Pendiente de subida: sesión no disponible. Inicie sesión nuevamente."
            )
            OpticaSyncNotificationHelper.mostrarPendiente(
                context,
                "Pendiente de subida. Inicie sesión para sincronizar."
            )
            return Result.retry()
        }

        return try {
            // The status is set to "syncing" before the upload, so a crash during it leaves the
            // record pending, never shown as synced.
            OpticaSyncStatusStore.marcarPendiente(
                context,
                "Sincronizando cambios pendientes con la nube..."
            )

            // A false result is handled the same way as being offline: the status stays pending
            // and the work is retried.
            val sincronizado = OpticaRepository.sincronizarPendienteAhora(context, token)
            if (sincronizado) {
                OpticaSyncStatusStore.marcarSincronizado(
                    context,
                    "Datos sincronizados con la nube."
                )
                OpticaSyncNotificationHelper.mostrarSincronizado(context)
                Result.success()
            } else {
                OpticaSyncStatusStore.marcarPendiente(
                    context,
                    "Pendiente de subida. Se reintentará cuando haya internet."
                )
                OpticaSyncNotificationHelper.mostrarPendiente(
                    context,
                    "Pendiente de subida. Se reintentará automáticamente."
                )
                Result.retry()
            }
        } catch (e: Exception) {
            // Any exception is logged and then handled exactly like a false result.
            Log.e("EXPEDIENTE_WORKER", "Error sincronizando expediente pendiente", e)
            OpticaSyncStatusStore.marcarPendiente(
                context,
                "Pendiente de subida. Se reintentará cuando haya internet."
            )
            OpticaSyncNotificationHelper.mostrarPendiente(
                context,
                "Pendiente de subida. Se reintentará automáticamente."
            )
            Result.retry()
        }
    }
}
