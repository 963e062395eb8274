/*
 * A background worker reads the token stored in the "DrateTecSession" preferences and passes it to
 * syncPacientesCacheNow. When that returns true, it shows a confirmation notification and reports
 * success. A false result or an exception both lead to Result.retry, so WorkManager schedules
 * another attempt.
 */
package com.dratetec

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Sincroniza en segundo plano la caché de pacientes usando el token de la sesión guardada.
 */
class PacientesSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val session = applicationContext.getSharedPreferences(
            "DrateTecSession",
            Context.MODE_PRIVATE
        )
        val token = session.getString("pb_token", "").orEmpty()

        // A blank or missing token is treated as temporary: it retries rather than failing, so the
        // work stays scheduled.
        if (token.isBlank()) return Result.retry()

        return try {
            val ok = syncPacientesCacheNow(applicationContext, token)
            if (ok) {
                OpticaCloudSyncNotifier.showSynced(
                    applicationContext,
                    "Pacientes sincronizados correctamente."
                )
                Result.success()
            } else {
                Result.retry()
            }
        } catch (error: Exception) {
            Log.e("PACIENTES_WORKER", "Error sincronizando pacientes en segundo plano", error)
            Result.retry()
        }
    }
}
