/*
 * Runs the update check as a WorkManager background job by calling
 * AppUpdater.checkDownloadAndNotify.
 */
package com.dratetec

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class AppUpdateCheckWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {
    override suspend fun doWork(): Result {
        return try {
            AppUpdater.checkDownloadAndNotify(applicationContext)
            Result.success()
        } catch (_: Exception) {
            // Any exception yields retry, so WorkManager reschedules the job rather than marking
            // it failed.
            Result.retry()
        }
    }
}
