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
    fun mostrarPendiente(context: Context, message: String = "Datos guardados localmente. Pendiente de subida.") {
        OpticaSyncNotifier.showPending(context, message)
    }

    /** The upload in progress, in the pending notice's place. */
    fun mostrarSincronizando(context: Context, message: String) {
        OpticaSyncNotifier.showPending(context, message)
    }

    fun mostrarSincronizado(context: Context, message: String = "Los cambios pendientes ya fueron subidos a la nube.") {
        OpticaSyncNotifier.showSynced(context, message)
    }

    fun cancelarNotificacion(context: Context) {
        OpticaSyncNotifier.cancelPending(context)
    }

    fun cancelarPendiente(context: Context) {
        OpticaSyncNotifier.cancelPending(context)
    }
}
