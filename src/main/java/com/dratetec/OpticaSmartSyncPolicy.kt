/*
 * Decides when a module may query the remote side and whether its data must be downloaded, keeping
 * per-workspace, per-module state in one private SharedPreferences file. canCheckRemoteNow reads
 * the check time that markRemoteChecked stores, and shouldDownloadModule compares remote markers
 * with the ones markModuleDownloaded stores. Callers must call each mark method after a successful
 * check or download, or the policy keeps answering true. Every key is built by key, so readers and
 * writers agree.
 */
package com.dratetec

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

object OpticaSmartSyncPolicy {

    private const val PREFS = "DrateTecSmartSyncPolicy"
    /**
     * Five minutes: 5 * 60 * 1000 = 300,000 ms.
     */
    private const val DEFAULT_REMOTE_CHECK_COOLDOWN_MS = 5 * 60 * 1000L

    fun canCheckRemoteNow(
        context: Context,
        workspaceId: String,
        module: String,
        cooldownMs: Long = DEFAULT_REMOTE_CHECK_COOLDOWN_MS,
        force: Boolean = false
    ): Boolean {
        if (force) return true
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = p.getLong(key(workspaceId, module, "last_remote_check"), 0L)
        // A stored 0 means the module was never checked. Example: with the 300,000 ms default and
        // a check made 200,000 ms ago, 200,000 < 300,000 gives false.
        return last <= 0L || System.currentTimeMillis() - last >= cooldownMs
    }

    fun markRemoteChecked(context: Context, workspaceId: String, module: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(key(workspaceId, module, "last_remote_check"), System.currentTimeMillis())
            .apply()
    }

    fun shouldDownloadModule(
        context: Context,
        workspaceId: String,
        module: String,
        remoteModuleUpdatedAt: String,
        remoteModuleVersion: Int,
        hasLocalCache: Boolean
    ): Boolean {
        val p: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastMarker = p.getString(key(workspaceId, module, "last_marker"), "").orEmpty()
        val lastVersion = p.getInt(key(workspaceId, module, "last_version"), 0)

        // Sin marcador modular remoto y con caché local, no se descarga por un cambio general.
        if (remoteModuleUpdatedAt.isBlank() && remoteModuleVersion <= 0 && hasLocalCache) {
            Log.d("SMART_SYNC", "No se descarga $module: no hay marcador modular y existe caché local. Evita reaccionar al updated general.")
            return false
        }

        // Primera vez: necesitamos construir caché local del módulo.
        if (!hasLocalCache) return true

        // A version of 0 or less is ignored, so only the marker can decide. Example: remote
        // version 3 against stored version 2 returns true.
        if (remoteModuleVersion > 0 && remoteModuleVersion != lastVersion) return true
        // Markers are compared as exact strings, so any change counts, not only a later one.
        if (remoteModuleUpdatedAt.isNotBlank() && remoteModuleUpdatedAt != lastMarker) return true

        return false
    }

    fun markModuleDownloaded(
        context: Context,
        workspaceId: String,
        module: String,
        remoteModuleUpdatedAt: String,
        remoteModuleVersion: Int
    ) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(key(workspaceId, module, "last_marker"), remoteModuleUpdatedAt)
            .putInt(key(workspaceId, module, "last_version"), remoteModuleVersion)
            .putLong(key(workspaceId, module, "last_download"), System.currentTimeMillis())
            .apply()
    }

    private fun key(workspaceId: String, module: String, suffix: String): String {
        // Example: workspace "ws 1/a" becomes "ws_1_a", and a blank module becomes "general".
        val ws = workspaceId.ifBlank { "sin_workspace" }.replace(Regex("[^A-Za-z0-9_\\-]"), "_")
        val mod = module.ifBlank { "general" }.replace(Regex("[^A-Za-z0-9_\\-]"), "_")
        return "${ws}_${mod}_$suffix"
    }
}
