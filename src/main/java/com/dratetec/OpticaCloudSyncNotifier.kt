/*
 * Shows cloud-sync progress as a single notification. All four show methods post under the same
 * id, so each call replaces the one before, and cancel removes whichever is showing. Every show
 * call first registers the channel and then posts through notifySafe, which logs failures instead
 * of throwing. The steps run from checking to downloading, then synced or warning.
 */
package com.dratetec

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object OpticaCloudSyncNotifier {

    private const val CHANNEL_ID = "dratetec_cloud_sync"
    private const val CHANNEL_NAME = "Sincronización con la nube"
    /**
     * Shared id that makes each new notification replace the current one.
     */
    private const val NOTIFICATION_ID = 5504

    fun showChecking(
        context: Context,
        message: String = "Verificando cambios en la nube..."
    ) {
        // Creating a channel that already exists is accepted by Android, so calling this on every
        // show is harmless.
        createChannel(context)

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("DrateTec")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setOngoing(false)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        notifySafe(context, notification)
    }

    fun showDownloading(
        context: Context,
        message: String = "Actualizando datos desde la nube..."
    ) {
        createChannel(context)

        // Ongoing with an indeterminate bar, so it cannot be swiped away and stays until another
        // show call or cancel replaces it.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("DrateTec")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(0, 0, true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        notifySafe(context, notification)
    }

    fun showSynced(
        context: Context,
        message: String = "Datos sincronizados correctamente."
    ) {
        createChannel(context)

        // setProgress(0, 0, false) removes the bar left by showDownloading, and auto-cancel lets
        // the user dismiss it by tapping.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentTitle("Sincronización lista")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setOngoing(false)
            .setAutoCancel(true)
            .setProgress(0, 0, false)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        notifySafe(context, notification)
    }

    fun showWarning(
        context: Context,
        message: String
    ) {
        createChannel(context)

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle("Sincronización pendiente")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setOngoing(false)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        notifySafe(context, notification)
    }

    /**
     * Removes whichever notification currently holds the shared id, logging any failure.
     */
    fun cancel(context: Context) {
        try {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        } catch (e: Exception) {
            Log.e("CLOUD_SYNC", "No se pudo cancelar notificación", e)
        }
    }

    /**
     * Android fixes a channel's importance when it is first created, so later changes to
     * IMPORTANCE_LOW here do not affect devices that already have the channel.
     */
    private fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Avisos de verificación y sincronización con PocketBase."
        }

        // A null manager skips creation, and posting is then left to notifySafe.
        val manager = context.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    /**
     * SecurityException is caught separately for a missing notification permission, and every
     * other exception is logged too, so no show call ever throws.
     */
    private fun notifySafe(context: Context, notification: Notification) {
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            Log.e("CLOUD_SYNC", "Permiso de notificación no concedido", e)
        } catch (e: Exception) {
            Log.e("CLOUD_SYNC", "No se pudo mostrar notificación", e)
        }
    }
}
