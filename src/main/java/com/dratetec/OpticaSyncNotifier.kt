/*
 * Shows and clears sync notices on one channel using two fixed IDs, so each new pending notice
 * replaces the last one. showPending and showSynced both create the channel and check permission
 * before posting. showSynced also removes the pending notice, so only the completion notice
 * remains. cancelPending clears the pending notice without any permission check.
 */
package com.dratetec

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object OpticaSyncNotifier {

    private const val CHANNEL_ID = "dratetec_sync_channel"
    private const val CHANNEL_NAME = "Sincronización ÓpticaPro"
    private const val CHANNEL_DESC = "Avisos de datos pendientes y sincronización con la nube"

    private const val NOTIF_PENDING_ID = 7301
    private const val NOTIF_DONE_ID = 7302

    /**
     * Creating a channel whose ID already exists does not change its importance, so this can run
     * before every post.
     */
    fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = CHANNEL_DESC
        }
        context.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(channel)
    }

    fun canNotify(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions allow
        // posting without it.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    fun showPending(context: Context, mensaje: String = "Datos guardados localmente. Pendiente de subida.") {
        createChannel(context)
        // Without permission the notice is dropped silently, and nothing retries it later.
        if (!canNotify(context)) return

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("ÓpticaPro: pendiente de subida")
            .setContentText(mensaje)
            .setStyle(NotificationCompat.BigTextStyle().bigText(mensaje))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOngoing(false)
            .setAutoCancel(false)
            .build()

        NotificationManagerCompat.from(context).notify(NOTIF_PENDING_ID, notification)
    }

    fun showSynced(context: Context, mensaje: String = "Los cambios pendientes ya fueron subidos a la nube.") {
        createChannel(context)
        if (!canNotify(context)) return

        // This cancel runs only when permission is granted, so a failed check leaves the pending
        // notice in place.
        NotificationManagerCompat.from(context).cancel(NOTIF_PENDING_ID)

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("ÓpticaPro: sincronización completa")
            .setContentText(mensaje)
            .setStyle(NotificationCompat.BigTextStyle().bigText(mensaje))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOngoing(false)
            .setAutoCancel(true)
            .build()

        NotificationManagerCompat.from(context).notify(NOTIF_DONE_ID, notification)
    }

    fun cancelPending(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIF_PENDING_ID)
    }
}
