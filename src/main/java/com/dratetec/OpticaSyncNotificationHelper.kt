package com.dratetec

import android.content.Context

/**
 * Helper único para notificaciones de sincronización.
 * No sincroniza nada y no modifica datos.
 */
object OpticaSyncNotificationHelper {

    /**
     * Only delegates. Without notification permission, nothing is shown.
     */
    fun mostrarPendiente(context: Context, mensaje: String = "Datos guardados localmente. Pendiente de subida.") {
        OpticaSyncNotifier.showPending(context, mensaje)
    }

    fun mostrarSincronizado(context: Context) {
        OpticaSyncNotifier.showSynced(context)
    }

    fun cancelarPendiente(context: Context) {
        OpticaSyncNotifier.cancelPending(context)
    }
}
