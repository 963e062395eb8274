/*
 * Enqueues one ExpedienteSyncWorker run per module through WorkManager, requiring a connected
 * network and passing module and reason as input data. The unique name and the KEEP policy drop a
 * new request while one for the same module is still pending or running, so the worker sees the
 * first request's reason.
 */
package com.dratetec

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/**
 * Programador global del sync por módulo.
 *
 * Encola un único trabajo por módulo, que se ejecuta con red conectada.
 */
object OpticaSmartSyncScheduler {

    fun enqueueUniqueSync(context: Context, module: String = "all", reason: String = "pending") {
        val networkConstraint = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = OneTimeWorkRequestBuilder<ExpedienteSyncWorker>()
            .setConstraints(networkConstraint)
            .setInputData(
                workDataOf(
                    "module" to module,
                    "reason" to reason
                )
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag("dratetec_sync")
            .addTag("dratetec_sync_$module")
            .build()

        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(
                "dratetec_sync_$module",
                ExistingWorkPolicy.KEEP,
                request
            )
    }
}
