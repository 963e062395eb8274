package com.dratetec

import android.content.Context

/**
 * Keeps one sync flag, its message and a timestamp in private SharedPreferences. Every mark
 * rewrites all three together, and apply() writes to disk asynchronously.
 */
object OpticaSyncStatusStore {
    private const val PREFS_NAME = "DrateTecSyncStatus"
    private const val KEY_PENDING = "expediente_sync_pending"
    private const val KEY_MESSAGE = "expediente_sync_message"
    private const val KEY_LAST_UPDATE = "expediente_sync_last_update"

    fun marcarPendiente(context: Context, mensaje: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_PENDING, true)
            .putString(KEY_MESSAGE, mensaje)
            .putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
            .apply()
    }

    fun marcarSincronizado(context: Context, mensaje: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_PENDING, false)
            .putString(KEY_MESSAGE, mensaje)
            .putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
            .apply()
    }

    /**
     * Returns false until something has been marked. mensaje likewise returns "" until then.
     */
    fun hayPendiente(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_PENDING, false)
    }

    fun mensaje(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_MESSAGE, "").orEmpty()
    }
}
