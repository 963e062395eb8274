/*
 * Reports an offline data download through a single system notification. showDownloading posts an
 * ongoing notification with an indeterminate bar, then showReady or showIssue replaces it with a
 * dismissible result, and cancel removes it. All of them share one channel and one notification
 * ID, so each new post overwrites the one before. Each show method makes sure the channel exists
 * before posting, and every failure is logged instead of thrown.
 */
package com.dratetec

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object OfflineDataDownloadNotifier {
    /**
     * The channel ID must stay the same, because changing it creates a new channel and leaves user
     * settings behind on the old one.
     */
    private const val CHANNEL_ID = "dratetec_offline_download"
    private const val CHANNEL_NAME = "Descarga de datos offline"
    /**
     * One shared ID makes each later notify call replace the visible notification instead of
     * stacking a new one.
     */
    private const val NOTIFICATION_ID = 4302

    fun showDownloading(
        context: Context,
        message: String = "Descargando datos para modo offline..."
    ) {
        // Creating a channel that already exists does not change its importance, so calling this
        // before every post is harmless.
        createChannel(context)

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("DrateTec")
            .setContentText(message)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("$message Mantenga abierta la app hasta finalizar la carga inicial.")
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(0, 0, true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        notifySafe(context, notification)
    }

    /**
     * The count is printed as given, so 3 shows "3 paciente(s) disponibles localmente." and zero
     * or negative values are not filtered.
     */
    fun showReady(context: Context, pacientes: Int) {
        createChannel(context)

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentTitle("Datos listos para modo offline")
            .setContentText("$pacientes paciente(s) disponibles localmente.")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("$pacientes paciente(s) quedaron disponibles en este dispositivo. Puede trabajar aunque se pierda la conexión.")
            )
            .setOngoing(false)
            .setAutoCancel(true)
            .setProgress(0, 0, false)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        notifySafe(context, notification)
    }

    /**
     * The same message fills both the collapsed line and the expanded text.
     */
    fun showIssue(context: Context, message: String) {
        createChannel(context)

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle("No se completó la descarga")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setOngoing(false)
            .setAutoCancel(true)
            .setProgress(0, 0, false)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        notifySafe(context, notification)
    }

    fun cancel(context: Context) {
        try {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        } catch (e: Exception) {
            Log.e("OFFLINE_DOWNLOAD", "No se pudo cancelar notificación", e)
        }
    }

    /**
     * Low importance means no sound. Only the first creation sets importance, and later calls can
     * only update the name and description.
     */
    private fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Notifica la descarga de datos para uso offline."
        }

        // If the service is null the channel is not created, but posting still runs.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * Callers get no result back; a failed post shows up only in the log under the
     * OFFLINE_DOWNLOAD tag.
     */
    private fun notifySafe(context: Context, notification: Notification) {
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (securityException: SecurityException) {
            Log.e("OFFLINE_DOWNLOAD", "Permiso de notificación no concedido", securityException)
        } catch (e: Exception) {
            Log.e("OFFLINE_DOWNLOAD", "No se pudo mostrar notificación", e)
        }
    }
}
