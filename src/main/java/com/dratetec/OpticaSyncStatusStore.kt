/*
 * Keeps a single record of the expediente upload state in private shared preferences: a pending
 * flag, a status message, a last-update time and start and end times. Writers mark an upload as
 * pending, in progress or finished, and each write commits with apply. Readers return the stored
 * flag and message, falling back to false and empty text when nothing has been written yet. Each
 * call overwrites the previous state, so the record describes only the latest upload.
 */
package com.dratetec

import android.content.Context

object OpticaSyncStatusStore {
    private const val PREFS_NAME = "DrateTecSyncStatus"
    private const val KEY_PENDING = "expediente_sync_pending"
    private const val KEY_MESSAGE = "expediente_sync_message"
    private const val KEY_LAST_UPDATE = "expediente_sync_last_update"
    private const val KEY_STARTED_AT = "expediente_sync_started_at"
    private const val KEY_ENDED_AT = "expediente_sync_ended_at"

    /**
     * Sets the pending flag but leaves the stored start and end times as they were.
     */
    fun marcarPendiente(context: Context, message: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_PENDING, true)
            .putString(KEY_MESSAGE, message)
            .putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
            .apply()
    }

    /**
     * Clears the pending flag but leaves the start and end times untouched.
     */
    fun marcarSincronizado(context: Context, mensaje: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_PENDING, false)
            .putString(KEY_MESSAGE, mensaje)
            .putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
            .apply()
    }

    /** An upload has started: still pending until it ends, with the time it started. */
    fun marcarSincronizando(context: Context, message: String) {
        // One clock reading feeds both the formatted start time and KEY_LAST_UPDATE, so the two
        // always agree.
        val now = System.currentTimeMillis()
        // The start time is stored as display text in the device locale, not as milliseconds, so
        // it cannot be compared numerically.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_PENDING, true)
            .putString(KEY_MESSAGE, message)
            .putString(KEY_STARTED_AT, java.text.DateFormat.getDateTimeInstance().format(java.util.Date(now)))
            .putLong(KEY_LAST_UPDATE, now)
            .apply()
    }

    fun marcarSincronizado(context: Context, startedAt: String, endedAt: String, message: String) {
        // The flag and message go in one edit and the times in a second edit, so the two writes
        // are not applied as one atomic change.
        marcarSincronizado(context, message)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_STARTED_AT, startedAt)
            .putString(KEY_ENDED_AT, endedAt)
            .apply()
    }

    /**
     * Returns null until marcarSincronizando or the four-argument marcarSincronizado has run.
     */
    fun loadStartedAt(context: Context): String? =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_STARTED_AT, null)

    /**
     * Returns the same value as mensaje.
     */
    fun loadPendingMessage(context: Context): String = mensaje(context)

    fun hayPendiente(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_PENDING, false)
    }

    fun mensaje(context: Context): String {
        // Returns empty text when no message has been stored yet.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_MESSAGE, "").orEmpty()
    }
}
