/*
 * Keeps a per-branch copy of fichas clínicas, pedidos, transacciones and configuración in
 * SharedPreferences and reconciles it with app_workspace records on the backend through OkHttp.
 * Saves go to the local cache first and set a pending flag. Uploads then run in one of three ways:
 * inline, from a coroutine started by scheduleBackgroundSync, or through a WorkManager job queued
 * by encolarSincronizacionPendiente. An upload merges local objects over the freshly downloaded
 * record by stable key, drops tombstoned keys, and sends a PATCH only when no remote key would
 * vanish. Every cache key ends in cacheId, so the session's active license and sucursal choose
 * which copy is read or written.
 */
package com.dratetec

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.TimeUnit

object OpticaRepository {
    /**
     * One client serves every request here, and each call uses blocking execute(). The suspend
     * callers therefore switch to Dispatchers.IO before reaching it.
     */
    internal val client = OkHttpClient()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    /**
     * Holds the application context set by attachContext. While it is still null, the context-less
     * overloads return false or empty results without doing any work.
     */
    private var boundContext: Context? = null
    @Volatile internal var pendingVersion: Long = 0L
    /**
     * Single-flight guard for scheduleBackgroundSync. It is set under the lock before launching
     * and reset in the coroutine's finally block, so at most one sync started by that method runs
     * at a time.
     */
    @Volatile internal var syncInProgress: Boolean = false

    /**
     * With SupervisorJob, one failed sync coroutine does not cancel the scope, so later launches
     * still run.
     */
    private val backgroundSyncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Only the application context is kept, so storing it in this singleton does not hold an
     * Activity alive.
     */
    fun attachContext(context: Context) {
        boundContext = context.applicationContext
    }

    /**
     * Increments and reads under the lock, so two concurrent callers never get the same number.
     * Starting from 4, one caller gets 5 and the other gets 6.
     */
    internal fun nextPendingVersion(): Long = synchronized(this) {
        pendingVersion += 1
        pendingVersion
    }

    /**
     * Returns at once for a blank token or when a sync launched here is still running. Otherwise
     * it launches the upload on backgroundSyncScope and returns without waiting for it.
     */
    internal fun scheduleBackgroundSync(context: Context, token: String, expectedVersion: Long = pendingVersion) {
        if (token.isBlank()) return

        // Test-and-set under the lock, so two callers cannot both see false and launch twice.
        synchronized(this) {
            if (syncInProgress) return
            syncInProgress = true
        }

        // Only the application context is captured, because the coroutine can outlive the caller.
        val appContext = context.applicationContext
        backgroundSyncScope.launch {
            // On success the reported start text is the stored start time when one exists,
            // otherwise a fixed placeholder.
            val startedWithText = OpticaSyncStatusStore.loadStartedAt(appContext)?.takeIf { it.isNotBlank() }
                ?: "Subiendo cambios pendientes pendiente..."

            // Status and notification move to the syncing state before any network work starts.
            OpticaSyncStatusStore.marcarSincronizando(appContext, "Subiendo cambios pendientes...")
            OpticaSyncNotificationHelper.mostrarSincronizando(appContext, "Subiendo cambios pendientes pendiente...")

            try {
                // A false result and a thrown exception both leave the local changes where they
                // are and report them as pending.
                val ok = syncCachedWorkspace(appContext, token)
                if (ok) {
                    // Formatted with the device's default locale and time zone.
                    val endedAt = java.text.DateFormat.getDateTimeInstance().format(java.util.Date())
                    OpticaSyncStatusStore.marcarSincronizado(
                        context = appContext,
                        startedAt = startedWithText,
                        endedAt = endedAt,
                        message = "Cambios pendientes subidos correctamente."
                    )
                    OpticaSyncNotificationHelper.mostrarSincronizado(
                        context = appContext,
                        message = "Cambios pendientes subidos correctamente."
                    )
                } else {
                    OpticaSyncStatusStore.marcarPendiente(
                        context = appContext,
                        message = "No se pudo sincronizar. Los cambios siguen guardados localmente."
                    )
                    OpticaSyncNotificationHelper.mostrarPendiente(
                        context = appContext,
                        message = "Error al sincronizar. Revise internet o token Archive."
                    )
                }
            } catch (_: Exception) {
                // Any exception raised by the upload ends here and is not rethrown, so nothing
                // propagates out of the launched coroutine.
                OpticaSyncStatusStore.marcarPendiente(
                    context = appContext,
                    message = "Error al sincronizar. Los cambios siguen guardados localmente."
                )
                OpticaSyncNotificationHelper.mostrarPendiente(
                    context = appContext,
                    message = "Error al sincronizar. Revise su internet."
                )
            } finally {
                // Resetting in finally lets success, failure and exceptions all free the next
                // scheduleBackgroundSync. It locks the same object that guarded the set, which is
                // why the outer object is named explicitly.
                synchronized(this@OpticaRepository) {
                    syncInProgress = false
                }
            }
        }
    }


    /**
     * Runs the upload on Dispatchers.IO, then records the outcome. Success stores a synced status
     * and cancels the notification. Failure keeps a pending status, reusing the stored pending
     * message unless it is blank.
     */
    suspend fun sincronizarPendienteAhora(context: Context, token: String): Boolean = withContext(Dispatchers.IO) {
        val ok = sincronizarPendienteAhoraWork(context, token)
        if (ok) {
            OpticaSyncStatusStore.marcarSincronizado(
                context = context,
                startedAt = "pendiente",
                endedAt = java.text.DateFormat.getDateTimeInstance().format(java.util.Date()),
                message = "Expediente sincronizado."
            )
            OpticaSyncNotificationHelper.cancelarNotificacion(context)
        } else {
            OpticaSyncStatusStore.marcarPendiente(
                context = context,
                message = OpticaSyncStatusStore.loadPendingMessage(context).ifBlank { "Cambios locales pendientes." }
            )
        }
        ok
    }


    /**
     * Context-less overload: it returns false without attempting anything until attachContext has
     * been called.
     */
    suspend fun sincronizarPendienteAhora(token: String): Boolean {
        val appContext = boundContext ?: return false
        return sincronizarPendienteAhora(appContext, token)
    }

    /**
     * A blank token skips everything, including the status update. Otherwise it marks the changes
     * pending and queues a one-time job that only starts while a network connection is available.
     */
    fun encolarSincronizacionPendiente(context: Context, token: String, motivo: String = "expediente") {
        if (token.isBlank()) return
        val appContext = context.applicationContext
        OpticaSyncStatusStore.marcarPendiente(appContext, "Cambios guardados localmente. Pendiente de subida.")
        OpticaSyncNotificationHelper.mostrarPendiente(
            appContext,
            "Cambios guardados localmente. Se subirán cuando haya internet."
        )
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        // The input data carries the token and motivo. Retries back off exponentially from 30
        // seconds, so roughly 30 s, then 60 s, then 120 s between attempts.
        val request = OneTimeWorkRequest.Builder(ExpedienteSyncWorker::class.java)
            .setConstraints(constraints)
            .setInputData(workDataOf("token" to token, "motivo" to motivo))
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
            .build()
        // Unique name with REPLACE: queuing again while a job waits cancels that job and keeps
        // only the newest token and motivo, so repeated saves do not stack uploads.
        WorkManager.getInstance(appContext)
            .enqueueUniqueWork("dratetec_sync_expediente_pendiente", ExistingWorkPolicy.REPLACE, request)
    }


    /**
     * Identity of the active branch, read from the session. Every field defaults to empty, and
     * cacheId turns it into the suffix of each cache key.
     */
    internal data class WorkspaceRef(
        val workspaceId: String = "",
        val sucursalId: String = "",
        val licenseKey: String = "",
        val clientName: String = "",
        val email: String = ""
    )

    /**
     * Small summary of a remote record returned by fetchWorkspaceMetaFromList. A blank updated
     * means the record could not be read or did not belong to this branch.
     */
    internal data class WorkspaceMeta(
        val recordId: String = "",
        val updated: String = "",
        val hasModuleMarker: Boolean = false,
        val sucursalId: String = "",
        val licenseKey: String = ""
    )

    /**
     * Read fresh from DrateTecSession on every call, so switching branch changes the keys used
     * from the next call on.
     */
    internal fun workspaceRef(context: Context): WorkspaceRef {
        val session = context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE)
        val workspaceId = session.getString("active_workspace_id", "") ?: ""
        val sucursalId = session.getString("active_sucursal_id", "") ?: ""
        val activeLicense = session.getString("active_license_key", "") ?: ""
        val sessionLicense = session.getString("session_license_key", "") ?: ""
        val clientName = session.getString("active_client_name", "") ?: ""
        /**
         * The branch e-mail falls back to the session e-mail when it is blank.
         */
        val email = session.getString("active_sucursal_email", "").orEmpty().ifBlank { session.getString("session_email", "").orEmpty() }
        /**
         * active_license_key wins whenever it is set. For example, active "" with session "L1"
         * gives "L1".
         */
        val license = when {
            activeLicense.isNotBlank() -> activeLicense
            else -> sessionLicense
        }
        return WorkspaceRef(workspaceId, sucursalId, license, clientName, email)
    }

    /**
     * Picks the suffix in this order: license plus sucursal when both are set, otherwise
     * workspaceId, otherwise one fixed bucket shared by every ref with neither.
     */
    internal fun cacheId(ref: WorkspaceRef): String {
        val raw = when {
            ref.licenseKey.isNotBlank() && ref.sucursalId.isNotBlank() -> "${ref.licenseKey}_${ref.sucursalId}"
            ref.workspaceId.isNotBlank() -> ref.workspaceId
            else -> "sin_sucursal"
        }
        // Every character other than a letter, digit, underscore or hyphen becomes an underscore.
        // "AB 12" with "s/1" gives "AB_12_s_1", so different refs can end up with the same key.
        return raw.replace(Regex("[^A-Za-z0-9_\\-]"), "_")
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences("DrateTecWorkspaceCache", Context.MODE_PRIVATE)

    /**
     * A field is stored under field_cacheId, for example "pedidos_AB_12_s_1".
     */
    private fun key(ref: WorkspaceRef, field: String) = "${field}_${cacheId(ref)}"
    private fun pendingKey(ref: WorkspaceRef) = "pending_expediente_${cacheId(ref)}"

    /**
     * A missing, blank or unparsable value all read as an empty array, so callers cannot tell a
     * corrupt entry from an empty one.
     */
    internal fun loadArray(context: Context, ref: WorkspaceRef, field: String): JSONArray {
        val saved = prefs(context).getString(key(ref, field), "") ?: ""
        return if (saved.isBlank()) JSONArray() else try {
            JSONArray(saved)
        } catch (_: Exception) {
            JSONArray()
        }
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences hold the new value at
     * once, so a following loadArray reads it.
     */
    internal fun saveArray(context: Context, ref: WorkspaceRef, field: String, array: JSONArray) {
        prefs(context).edit().putString(key(ref, field), array.toString()).apply()
    }

    /**
     * Same tolerance as loadArray: a missing or unparsable configuración reads as an empty object.
     */
    internal fun loadConfig(context: Context, ref: WorkspaceRef): JSONObject {
        val saved = prefs(context).getString(key(ref, "configuracion"), "") ?: ""
        return if (saved.isBlank()) JSONObject() else try {
            JSONObject(saved)
        } catch (_: Exception) {
            JSONObject()
        }
    }

    internal fun saveConfig(context: Context, ref: WorkspaceRef, config: JSONObject) {
        prefs(context).edit().putString(key(ref, "configuracion"), config.toString()).apply()
    }

    /**
     * One boolean per branch. Saves set it and a successful upload clears it;
     * fetchWorkspaceFromList reads it to decide whether a download may overwrite the cache.
     */
    internal fun setPending(context: Context, ref: WorkspaceRef, pending: Boolean) {
        prefs(context).edit().putBoolean(pendingKey(ref), pending).apply()
    }

    internal fun hasPending(context: Context, ref: WorkspaceRef): Boolean =
        prefs(context).getBoolean(pendingKey(ref), false)

    /** Whether the stored arrays are still the ones [read] holds: false once a save landed since. */
    internal fun storedArraysUnchanged(context: Context, ref: WorkspaceRef, read: Map<String, JSONArray>): Boolean =
        read.all { (field, array) -> loadArray(context, ref, field).toString() == array.toString() }

    /**
     * Two per-branch entries: the remote updated stamp last cached, and the wall-clock time of the
     * last check that trusted it.
     */
    private fun workspaceUpdatedKey(ref: WorkspaceRef) = "workspace_updated_${cacheId(ref)}"

    private fun workspaceLastCheckKey(ref: WorkspaceRef) = "workspace_last_check_${cacheId(ref)}"

    internal fun loadCachedWorkspaceUpdated(context: Context, ref: WorkspaceRef): String =
        prefs(context).getString(workspaceUpdatedKey(ref), "") ?: ""

    /**
     * A blank stamp is ignored so it never overwrites a known one. A non-blank stamp also
     * refreshes the last-check time in the same edit.
     */
    internal fun saveCachedWorkspaceUpdated(context: Context, ref: WorkspaceRef, updated: String) {
        if (updated.isBlank()) return
        prefs(context).edit()
            .putString(workspaceUpdatedKey(ref), updated)
            .putLong(workspaceLastCheckKey(ref), System.currentTimeMillis())
            .apply()
    }

    /**
     * Refreshes only the check time; ensureFreshData calls it when the remote stamp matches the
     * cached one.
     */
    internal fun markWorkspaceFreshCheck(context: Context, ref: WorkspaceRef) {
        prefs(context).edit().putLong(workspaceLastCheckKey(ref), System.currentTimeMillis()).apply()
    }

    /**
     * True if any of the three arrays has an element or the configuración has a key. A single
     * cached pedido is enough.
     */
    internal fun hasLocalExpedienteData(context: Context, ref: WorkspaceRef): Boolean {
        return loadArray(context, ref, "fichas_clinicas").length() > 0 ||
            loadArray(context, ref, "pedidos").length() > 0 ||
            loadArray(context, ref, "transacciones").length() > 0 ||
            loadConfig(context, ref).length() > 0
    }

    /**
     * A 45-second window: after a check, ensureFreshData skips the network during it as long as
     * local data exists.
     */
    private const val FRESH_CHECK_TTL_MS = 45_000L

    /**
     * A stored 0 means never checked. A check made 30 000 ms ago gives true; one made 45 000 ms
     * ago gives false.
     */
    internal fun recentlyCheckedWorkspace(context: Context, ref: WorkspaceRef): Boolean {
        val lastCheck = prefs(context).getLong(workspaceLastCheckKey(ref), 0L)
        return lastCheck > 0L && System.currentTimeMillis() - lastCheck < FRESH_CHECK_TTL_MS
    }


    /**
     * Formats the current instant in UTC with milliseconds, a space between date and time, and a
     * literal Z. A new formatter is built per call because SimpleDateFormat must not be shared
     * between threads.
     */
    internal fun nowIsoUtcForWorkspaceDelta(): String {
        val format = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'", java.util.Locale.US)
        format.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return format.format(java.util.Date())
    }

    /**
     * Read from the workspace cache under "<module>_version_<cacheId>". Gives 0 when nothing was
     * stored.
     */
    internal fun currentModuleVersion(context: Context, ref: WorkspaceRef, module: String): Int {
        return prefs(context).getInt(key(ref, "${module}_version"), 0)
    }

    /**
     * Trims both stamps and drops blank ones, then keeps the greatest string; for stamps of one
     * fixed format that is the latest. Inputs "" and " B " give "B". When both are blank, the
     * fallback is returned untrimmed.
     */
    internal fun maxOfModuleUpdated(fichasUpdated: String, pedidosUpdated: String, fallbackUpdated: String): String {
        val values = listOf(fichasUpdated.trim(), pedidosUpdated.trim()).filter { it.isNotBlank() }
        return values.maxOrNull() ?: fallbackUpdated
    }

    /**
     * Accepts the field either as a real array or as a string holding array JSON. A missing field,
     * JSON null, another type or unparsable text gives an empty array.
     */
    internal fun jsonArray(json: JSONObject, field: String): JSONArray {
        val value = json.opt(field) ?: return JSONArray()
        return when (value) {
            is JSONArray -> value
            is String -> try { JSONArray(value) } catch (_: Exception) { JSONArray() }
            else -> JSONArray()
        }
    }

    /**
     * Same rules as jsonArray, but for an object field.
     */
    internal fun jsonObjectFlexible(json: JSONObject, field: String): JSONObject {
        val value = json.opt(field) ?: return JSONObject()
        return when (value) {
            is JSONObject -> value
            is String -> try { JSONObject(value) } catch (_: Exception) { JSONObject() }
            else -> JSONObject()
        }
    }

    /**
     * Adopts the downloaded record id only while the session has no active workspace id, so an id
     * already chosen is never replaced.
     */
    private fun saveWorkspaceIdIfMissing(context: Context, workspaceId: String) {
        if (workspaceId.isBlank()) return
        val session = context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE)
        val current = session.getString("active_workspace_id", "") ?: ""
        if (current.isBlank()) {
            session.edit().putString("active_workspace_id", workspaceId).apply()
        }
    }

    /**
     * Counts elements without returning them, with the same tolerance as jsonArray. Anything
     * unusable counts as 0.
     */
    internal fun jsonArrayLengthFlexible(json: JSONObject, field: String): Int {
        val value = json.opt(field) ?: return 0
        return when (value) {
            is JSONArray -> value.length()
            is String -> try { JSONArray(value).length() } catch (_: Exception) { 0 }
            else -> 0
        }
    }

    /**
     * Keeps the objects whose license and sucursal match the ref, where a blank ref field matches
     * anything, and returns the highest-ranked one. Gives null when none remain.
     */
    internal fun chooseBestWorkspaceCandidate(items: JSONArray, ref: WorkspaceRef): JSONObject? {
        if (items.length() == 0) return null
        val filtered = mutableListOf<JSONObject>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val sameLicense = ref.licenseKey.isBlank() || item.optString("license_key", "") == ref.licenseKey
            val sameSucursal = ref.sucursalId.isBlank() || item.optString("sucursal_id", "") == ref.sucursalId
            if (sameLicense && sameSucursal) filtered.add(item)
        }
        if (filtered.isEmpty()) return null
        val workspaceId = ref.workspaceId.trim()
        // The criteria are compared in order. First the combined count of fichas, pedidos and
        // transacciones, then a non-empty configuración, then having sucursales, then the greater
        // updated (or created) string, and only last whether the id is the active workspace. A
        // record with 3 items beats the active one with 2. On a full tie, the earliest such item
        // wins.
        return filtered.maxWithOrNull(
            compareBy<JSONObject>(
                { jsonArrayLengthFlexible(it, "fichas_clinicas") + jsonArrayLengthFlexible(it, "pedidos") + jsonArrayLengthFlexible(it, "transacciones") },
                { jsonObjectFlexible(it, "configuracion").length() > 0 },
                { jsonArrayLengthFlexible(it, "sucursales") > 0 },
                { it.optString("updated", it.optString("created", "")) },
                { workspaceId.isNotBlank() && it.optString("id", "") == workspaceId }
            )
        )
    }


    /**
     * Only the first record of the branch's filtered list is examined. A license or sucursal
     * mismatch, any HTTP error or any exception gives a WorkspaceMeta with blank updated, which ensureFreshData treats as
     * unknown.
     */
    internal suspend fun fetchWorkspaceMetaFromList(context: Context, token: String): WorkspaceMeta = withContext(Dispatchers.IO) {
        val ref = workspaceRef(context)
        // The list is filtered by the active license and sucursal, so the first record is this branch's.
        val scope = listOfNotNull(
            ref.licenseKey.takeIf { it.isNotBlank() }?.let { "license_key=\"$it\"" },
            ref.sucursalId.takeIf { it.isNotBlank() }?.let { "sucursal_id=\"$it\"" }
        ).joinToString(" && ")
        // The expression is URL-encoded and appended only when the ref has a license or a
        // sucursal. With both set it reads license_key="L" && sucursal_id="S". With neither set,
        // no filter is sent and the first record returned is accepted, because the checks below
        // are then skipped too.
        val filter = if (scope.isBlank()) "" else "&filter=" + java.net.URLEncoder.encode(scope, "UTF-8")
        // Asks for one record and only the id, license_key, sucursal_id and updated fields.
        val request = Request.Builder()
            .url("${ServerSettings.backendUrl}/api/collections/app_workspace/records?page=1&perPage=1&skipTotal=1&fields=id,license_key,sucursal_id,updated$filter")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        try {
            // use closes the response on every path, including the labelled early returns.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext WorkspaceMeta()
                val items = JSONObject(response.body?.string().orEmpty()).optJSONArray("items") ?: JSONArray()
                if (items.length() == 0) return@withContext WorkspaceMeta()
                val item = items.optJSONObject(0) ?: return@withContext WorkspaceMeta()
                // The scope is checked again here, so a response that ignored the filter still
                // cannot hand back another branch's stamp.
                if (ref.licenseKey.isNotBlank() && item.optString("license_key", "") != ref.licenseKey) {
                    return@withContext WorkspaceMeta()
                }
                if (ref.sucursalId.isNotBlank() && item.optString("sucursal_id", "") != ref.sucursalId) {
                    return@withContext WorkspaceMeta()
                }
                WorkspaceMeta(
                    recordId = item.optString("id", ""),
                    updated = item.optString("updated", ""),
                    hasModuleMarker = false,
                    sucursalId = item.optString("sucursal_id", ""),
                    licenseKey = item.optString("license_key", "")
                )
            }
        } catch (_: Exception) {
            // Network and parse errors both turn into the blank result.
            WorkspaceMeta()
        }
    }

    /**
     * Downloads up to 80 records, most recently updated first, and keeps this branch's records. It
     * picks one, overwrites the cache with it unless changes are pending, and returns its arrays
     * minus tombstoned ids.
     */
    internal suspend fun fetchWorkspaceFromList(context: Context, token: String): WorkspaceResult = withContext(Dispatchers.IO) {
        val ref = workspaceRef(context)
        val authenticated = Request.Builder()
            .url("${ServerSettings.backendUrl}/api/collections/app_workspace/records?page=1&perPage=80&sort=-updated")
            .header("Authorization", "Bearer $token")
            .get()
            .build()

        // The same query without the Authorization header. It is used when the authenticated call
        // fails or throws.
        val anonymous = Request.Builder()
            .url("${ServerSettings.backendUrl}/api/collections/app_workspace/records?page=1&perPage=80&sort=-updated")
            .get()
            .build()

        // The authenticated body is used when that response succeeds. Otherwise the anonymous
        // response is used. If the first call throws, including while parsing its body, the
        // anonymous call is tried. When both fail the result is null.
        val json = try {
            client.newCall(authenticated).execute().use { response ->
                if (response.isSuccessful) {
                    JSONObject(response.body?.string().orEmpty())
                } else {
                    client.newCall(anonymous).execute().use { fallbackResponse ->
                        if (!fallbackResponse.isSuccessful) null else JSONObject(fallbackResponse.body?.string().orEmpty())
                    }
                }
            }
        } catch (_: Exception) {
            try {
                client.newCall(anonymous).execute().use { fallbackResponse ->
                    if (!fallbackResponse.isSuccessful) null else JSONObject(fallbackResponse.body?.string().orEmpty())
                }
            } catch (_: Exception) {
                null
            }
        }

        val items = json?.optJSONArray("items") ?: JSONArray()
        val matchingItems = JSONArray()

        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            // A record may nest its scope under save_. When that object exists, license, sucursal
            // and all_client are read from it first.
            val save = item.optJSONObject("save_")
            val source = save ?: item
            val allClient = source.optBoolean("all_client", false)

            // Uses the nested license if it is set. Otherwise it uses the top-level license,
            // unless all_client is true, in which case the license is blank. A blank license
            // matches only a ref whose license is blank too.
            val itemLicense = when {
                source.optString("license_key", "").isNotBlank() -> source.optString("license_key", "")
                !allClient -> item.optString("license_key", "")
                else -> ""
            }

            // Uses the nested sucursal if it is set. It is blank when a nested license exists
            // without a sucursal or when all_client is true; otherwise the top-level sucursal_id
            // is used. A blank value matches only a ref with a blank sucursal.
            val itemSucursal = when {
                source.optString("sucursal_id", "").isNotBlank() -> source.optString("sucursal_id", "")
                source.optString("license_key", "").isNotBlank() -> ""
                allClient -> ""
                else -> item.optString("sucursal_id", "")
            }

            val sameLicense = ref.licenseKey.isBlank() || itemLicense == ref.licenseKey
            val sameSucursal = ref.sucursalId.isBlank() || itemSucursal == ref.sucursalId

            if (sameLicense && sameSucursal) {
                matchingItems.put(item)
            }
        }

        // The candidate chooser filters again on the top-level fields only, so a record kept here
        // through save_ can still be dropped there.
        val best = chooseBestWorkspaceCandidate(matchingItems, ref)

        // Reached when nothing matched or the download failed. The cached copy is returned with a
        // blank recordId, and nothing is written.
        if (best == null) {
            val cachedUpdated = loadCachedWorkspaceUpdated(context, ref)
            return@withContext if (cachedUpdated.isNotBlank() || hasLocalExpedienteData(context, ref)) {
                WorkspaceResult(
                    recordId = "",
                    updated = cachedUpdated,
                    fichas = loadArray(context, ref, "fichas_clinicas"),
                    pedidos = loadArray(context, ref, "pedidos"),
                    transacciones = loadArray(context, ref, "transacciones"),
                    configuracion = loadConfig(context, ref)
                )
            } else {
                // With no cache either, every field of the result is empty.
                WorkspaceResult(
                    recordId = "",
                    updated = "",
                    fichas = JSONArray(),
                    pedidos = JSONArray(),
                    transacciones = JSONArray(),
                    configuracion = JSONObject()
                )
            }
        }

        // The result holds the downloaded record's collections.
        val result = best.toWorkspaceResult()

        // Si no pudimos descargar el workspace real, no vaciamos el expediente local.
        // Las fichas y pedidos guardados en cache deben seguir visibles.
        if (result.recordId.isNotBlank()) {
            // The download replaces the cache only when no local change waits for upload; pending
            // changes are merged by the sync instead.
            if (!hasPending(context, ref)) {
                saveArray(context, ref, "fichas_clinicas", result.fichas)
                saveArray(context, ref, "pedidos", result.pedidos)
                saveArray(context, ref, "transacciones", result.transacciones)
                saveConfig(context, ref, result.configuracion)
            }
            // The stamp is saved even when pending changes kept the arrays. A later
            // ensureFreshData therefore compares against this record's stamp.
            saveCachedWorkspaceUpdated(context, ref, result.updated)
            // Reached only for a record with a non-blank id, so the session never adopts an empty
            // id.
            saveWorkspaceIdIfMissing(context, result.recordId)
        } else {
            // A matching record without an id: the stamp falls back to the cached one. The result
            // is returned without saving arrays and without tombstone filtering.
            val cachedUpdated = loadCachedWorkspaceUpdated(context, ref)
            val resultWithCache = result.copy(updated = result.updated.ifBlank { cachedUpdated })
            saveCachedWorkspaceUpdated(context, ref, resultWithCache.updated)
            return@withContext resultWithCache
        }

        // Tombstoned keys are removed only from the returned copy.
        result.copy(
            fichas = filterArrayExcludingDeletedKeys(
                result.fichas,
                "id",
                loadDeletedExpedienteKeys(context, ref, "fichas_clinicas")
            ),
            pedidos = filterArrayExcludingDeletedKeys(
                result.pedidos,
                "id",
                loadDeletedExpedienteKeys(context, ref, "pedidos")
            ),
            transacciones = filterArrayExcludingDeletedKeys(
                result.transacciones,
                "id",
                loadDeletedExpedienteKeys(context, ref, "transacciones")
            )
        )
    }

private suspend fun createWorkspace(context: Context, token: String, fichas: JSONArray, pedidos: JSONArray, transacciones: JSONArray): WorkspaceResult? {
        Log.e(
            "OPTICA_REPO",
            "Creación de workspace bloqueada desde expediente para evitar duplicados vacíos. Use SucursalesScreen para crear sucursales."
        )
        return null
    }

    /**
     * Tombstones are one string per field and branch, with keys joined by "|".
     */
    private fun deletedExpedienteKey(ref: WorkspaceRef, field: String): String =
        "deleted_${field}_${cacheId(ref)}"

    /**
     * Entries are trimmed and blank ones dropped, so a missing value gives an empty set.
     */
    internal fun loadDeletedExpedienteKeys(context: Context, ref: WorkspaceRef, field: String): Set<String> {
        val raw = prefs(context).getString(deletedExpedienteKey(ref, field), "") ?: ""
        return raw.split("|")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toSet()
    }

    /**
     * A blank key is ignored. Adding the same key twice stores it once, because the set removes
     * duplicates.
     */
    internal fun addDeletedExpedienteKey(context: Context, ref: WorkspaceRef, field: String, key: String) {
        if (key.isBlank()) return
        val current = loadDeletedExpedienteKeys(context, ref, field).toMutableSet()
        current.add(key)
        prefs(context).edit()
            .putString(deletedExpedienteKey(ref, field), current.joinToString("|"))
            .apply()
    }

    /**
     * Removes every tombstone for that field at once. syncCachedWorkspaceFromList calls it only
     * after the merged arrays are cached.
     */
    internal fun clearDeletedExpedienteKeys(context: Context, ref: WorkspaceRef, field: String) {
        prefs(context).edit().remove(deletedExpedienteKey(ref, field)).apply()
    }

    /**
     * Compares through stableArrayKey, so a tombstone only matches when stored in that form, for
     * example "id:123" rather than "123". Non-object elements are left out of the copy. An empty
     * set returns the same array instance.
     */
    internal fun filterArrayExcludingDeletedKeys(array: JSONArray, keyName: String, deletedKeys: Set<String>): JSONArray {
        if (deletedKeys.isEmpty()) return array
        val result = JSONArray()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            if (stableArrayKey(item, keyName) !in deletedKeys) result.put(item)
        }
        return result
    }

    /**
     * The upload of pending changes: the split body (the branch's real record, merged and
     * patched); on success nothing is pending any more. The ref is read once, so the flag is
     * cleared under the key the changes were saved under.
     */
    internal suspend fun syncCachedWorkspace(context: Context, token: String): Boolean = withContext(Dispatchers.IO) {
        val ref = workspaceRef(context)
        val ok = syncCachedWorkspaceWork(context, token)
        if (ok) setPending(context, ref, false)
        ok
    }

    /**
     * Returns true straight away when nothing is pending. Otherwise it snapshots the local arrays,
     * downloads the latest record, merges local over remote by stable key minus tombstones, and
     * uploads through patchWorkspaceSafely.
     */
    internal suspend fun syncCachedWorkspaceFromList(context: Context, token: String): Boolean = withContext(Dispatchers.IO) {
        val ref = workspaceRef(context)
        if (!hasPending(context, ref)) return@withContext true

        // The snapshot is taken before the download so storedArraysUnchanged can later detect a
        // save made while the upload ran.
        val localFichas = loadArray(context, ref, "fichas_clinicas")
        val localPedidos = loadArray(context, ref, "pedidos")
        val localTransacciones = loadArray(context, ref, "transacciones")
        val localConfig = loadConfig(context, ref)

        // Because changes are pending, this download leaves the cache untouched and returns the
        // remote arrays with tombstoned ids already removed.
        val latest = fetchWorkspaceFromList(context, token)
        val mergedFichas = filterArrayExcludingDeletedKeys(
            mergeById(localFichas, latest.fichas, "id"),
            "id",
            loadDeletedExpedienteKeys(context, ref, "fichas_clinicas")
        )
        val mergedPedidos = filterArrayExcludingDeletedKeys(
            mergeById(localPedidos, latest.pedidos, "id"),
            "id",
            loadDeletedExpedienteKeys(context, ref, "pedidos")
        )
        val mergedTransacciones = filterArrayExcludingDeletedKeys(
            mergeById(localTransacciones, latest.transacciones, "id"),
            "id",
            loadDeletedExpedienteKeys(context, ref, "transacciones")
        )
        // Configuración is not merged: any non-empty local object replaces the remote one whole.
        val mergedConfig = if (localConfig.length() > 0) localConfig else latest.configuracion
        // Without a record (offline or none of this branch) nothing is uploaded, so the sync fails.
        // Otherwise the PATCH is sent only if patchWorkspaceSafely accepts every field.
        val ok = latest.recordId.isNotBlank() && patchWorkspaceSafely(
            context,
            token,
            latest,
            JSONObject()
                .put("fichas_clinicas", mergedFichas)
                .put("pedidos", mergedPedidos)
                .put("transacciones", mergedTransacciones)
                .put("configuracion", mergedConfig),
            listOf(
                Triple("fichas_clinicas", latest.fichas, mergedFichas),
                Triple("pedidos", latest.pedidos, mergedPedidos),
                Triple("transacciones", latest.transacciones, mergedTransacciones)
            )
        )
        // Only after success are the merged arrays cached, tombstones cleared and the pending flag
        // reset. On failure, or when a save landed while the upload ran, everything stays as it is
        // for the next attempt.
        val unchanged = storedArraysUnchanged(context, ref, mapOf(
            "fichas_clinicas" to localFichas, "pedidos" to localPedidos, "transacciones" to localTransacciones
        ))
        // The caller gets false both for a rejected PATCH and for an upload that raced a save, and
        // cannot tell the two apart.
        if (ok && unchanged) {
            saveArray(context, ref, "fichas_clinicas", mergedFichas)
            saveArray(context, ref, "pedidos", mergedPedidos)
            saveArray(context, ref, "transacciones", mergedTransacciones)
            saveConfig(context, ref, mergedConfig)
            clearDeletedExpedienteKeys(context, ref, "fichas_clinicas")
            clearDeletedExpedienteKeys(context, ref, "pedidos")
            clearDeletedExpedienteKeys(context, ref, "transacciones")
            setPending(context, ref, false)
        }
        ok && unchanged
    }

    /**
     * Decides whether to download, in priority order. Pending changes come first: it tries the
     * upload and does not download in the same call.
     */
    internal suspend fun ensureFreshData(context: Context, token: String, forceRemote: Boolean = false): Unit = withContext(Dispatchers.IO) {
        val ref = workspaceRef(context)
        if (hasPending(context, ref)) {
            syncCachedWorkspace(context, token)
            return@withContext
        }

        // A recent check with local data skips the network unless forceRemote is set. For example,
        // a check 10 s ago with one cached ficha returns at once.
        val canUseCached = !forceRemote && hasLocalExpedienteData(context, ref) && recentlyCheckedWorkspace(context, ref)
        if (canUseCached) return@withContext

        val meta = fetchWorkspaceMetaFromList(context, token)
        val cachedUpdated = loadCachedWorkspaceUpdated(context, ref)
        val hasLocalData = hasLocalExpedienteData(context, ref)

        // When the remote stamp is unknown, it downloads only if forced or if nothing is cached.
        // An offline device therefore keeps showing its cache.
        if (meta.updated.isBlank()) {
            if (forceRemote || !hasLocalData) fetchWorkspaceFromList(context, token)
            return@withContext
        }

        // It downloads when forced, when no stamp was ever cached, or when the stamps differ. An
        // equal stamp only restarts the 45-second window.
        if (forceRemote || cachedUpdated.isBlank() || cachedUpdated != meta.updated) {
            fetchWorkspaceFromList(context, token)
        } else {
            markWorkspaceFreshCheck(context, ref)
        }
    }

    /**
     * Matches by exact equality between the trimmed document and optPacienteDocFlexible, then maps
     * the cached fichas and pedidos to their model types.
     */
    suspend fun fetchExpedientePaciente(
        context: Context,
        token: String,
        pacienteDoc: String,
        forceRemote: Boolean = false
    ): ExpedienteData = withContext(Dispatchers.IO) {
        ensureFreshDataWorkspace(context, token, forceRemote)
        // The ref is read after the refresh, so the arrays come from the branch active at that
        // moment.
        val ref = workspaceRef(context)
        val fichas = loadArray(context, ref, "fichas_clinicas")
        val pedidos = loadArray(context, ref, "pedidos")
        val doc = pacienteDoc.trim()
        // A blank document matches no ficha and no order.
        val fichasFiltradas = (0 until fichas.length())
            .mapNotNull { fichas.optJSONObject(it) }
            .filter { doc.isNotBlank() && it.optPacienteDocFlexible() == doc }
            .map { it.toFichaOptometrica() }
        ExpedienteData(
            fichas = fichasFiltradas,
            pedidos = (0 until pedidos.length()).mapNotNull { pedidos.optJSONObject(it) }
                .filter { doc.isNotBlank() && it.optPacienteDocFlexible() == doc }
                .map { it.toOrdenTrabajo() }
        )
    }

    /**
     * Returns two empty lists until attachContext has been called.
     */
    suspend fun fetchExpedientePaciente(token: String, pacienteDoc: String): ExpedienteData {
        val appContext = boundContext ?: return ExpedienteData(emptyList(), emptyList())
        return fetchExpedientePaciente(appContext, token, pacienteDoc, false)
    }

    suspend fun fetchFichasPaciente(token: String, pacienteDoc: String): List<FichaOptometrica> {
        return fetchExpedientePaciente(token, pacienteDoc).fichas
    }

    /**
     * Uses certificado_empresa from the cached configuración when present; otherwise the result
     * comes from CertificadoEmpresaConfig.cargar.
     */
    suspend fun cargarConfiguracionCertificado(context: Context, token: String): CertificadoEmpresaConfig =
        withContext(Dispatchers.IO) {
            ensureFreshDataWorkspace(context, token, false)
            val ref = workspaceRef(context)
            loadConfig(context, ref).optJSONObject("certificado_empresa")
                ?.toCertificadoEmpresaConfig(context)
                ?: CertificadoEmpresaConfig.cargar(context)
        }

    /**
     * Writes only to the local cache and marks it pending; no request is sent. It returns true
     * whenever it finishes.
     */
    suspend fun upsertFichaClinica(context: Context, token: String, ficha: FichaOptometrica, editingSourceIndex: Int?): Boolean = withContext(Dispatchers.IO) {
        val ref = workspaceRef(context)
        val current = loadArray(context, ref, "fichas_clinicas")
        // editingSourceIndex lets an edit replace the row it came from, even when the edited JSON
        // yields a different key.
        val next = upsertObjectIntoArray(current, ficha.toJson(), "id", editingSourceIndex)
        saveArray(context, ref, "fichas_clinicas", next)
        setPending(context, ref, true)
        true
    }

    /**
     * Returns false until attachContext has been called. Otherwise it hands off to
     * upsertFichaClinicaWork with the token as the last argument.
     */
    suspend fun upsertFichaClinica(token: String, ficha: FichaOptometrica, editingSourceIndex: Int?): Boolean {
        val appContext = boundContext ?: return false
        return upsertFichaClinicaWork(appContext, ficha, editingSourceIndex, token)
    }

    /**
     * The Rapido overloads delegate unchanged to the plain ones.
     */
    suspend fun upsertFichaClinicaRapido(context: Context, token: String, ficha: FichaOptometrica, editingSourceIndex: Int?): Boolean =
        upsertFichaClinica(context, token, ficha, editingSourceIndex)

    suspend fun upsertFichaClinicaRapido(token: String, ficha: FichaOptometrica, editingSourceIndex: Int?): Boolean =
        upsertFichaClinica(token, ficha, editingSourceIndex)

    /**
     * Every object with the ficha's key is removed.
     */
    suspend fun eliminarFichaClinica(context: Context, token: String, ficha: FichaOptometrica): Boolean = withContext(Dispatchers.IO) {
        // The full qualification calls the package-level function of the same name rather than
        // this member.
        return@withContext com.dratetec.eliminarFichaClinica(context, ficha, token)
    }

    suspend fun eliminarFichaClinica(token: String, ficha: FichaOptometrica): Boolean {
        val appContext = boundContext ?: return false
        return eliminarFichaClinica(appContext, token, ficha)
    }

    suspend fun guardarOrdenTrabajo(context: Context, token: String, orden: OrdenTrabajo, editingSourceIndex: Int? = null): Boolean = withContext(Dispatchers.IO) {
        // Qualified for the same reason: the package-level function is meant, not this member.
        return@withContext com.dratetec.guardarOrdenTrabajo(context, token, orden, editingSourceIndex)
    }

    suspend fun guardarOrdenTrabajo(token: String, orden: OrdenTrabajo, editingSourceIndex: Int? = null): Boolean {
        val appContext = boundContext ?: return false
        return guardarOrdenTrabajo(appContext, token, orden, editingSourceIndex)
    }

    suspend fun registrarAbonoOrden(context: Context, token: String, orden: OrdenTrabajo, monto: Double, metodo: String, nota: String): Boolean = withContext(Dispatchers.IO) {
        // The arguments are passed in the order monto, token, metodo, nota, orden, which differs
        // from this method's own parameter order.
        return@withContext com.dratetec.registrarAbonoOrden(context, monto, token, metodo, nota, orden)
    }

    suspend fun registrarAbonoOrden(token: String, orden: OrdenTrabajo, monto: Double, metodo: String, nota: String): Boolean {
        val appContext = boundContext ?: return false
        return registrarAbonoOrden(appContext, token, orden, monto, metodo, nota)
    }

    suspend fun actualizarEstadoOrden(context: Context, token: String, orden: OrdenTrabajo): Boolean = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO so the context overload can be called from the main thread.
        return@withContext actualizarEstadoOrdenCache(context, token, orden)
    }

    suspend fun actualizarEstadoOrden(token: String, orden: OrdenTrabajo): Boolean {
        val appContext = boundContext ?: return false
        return actualizarEstadoOrden(appContext, token, orden)
    }

    suspend fun generarCertificadoVisual(context: Context, token: String, certificado: CertificadoVisualGenerado, ficha: FichaOptometrica, empresa: CertificadoEmpresaConfig): Boolean = withContext(Dispatchers.IO) {
        // The qualified call reaches the package-level function rather than this member.
        com.dratetec.generarCertificadoVisual(context, token, certificado, ficha, empresa)
    }

    /**
     * Uses id when it is set. Otherwise it joins fecha, desc, tipo and monto with "|"; a monto of
     * 5 contributes "5.0", and a missing one "0.0".
     */
    private fun transactionKey(obj: JSONObject): String {
        val id = obj.optString("id", "")
        if (id.isNotBlank()) return id
        return listOf(
            obj.optString("fecha", ""),
            obj.optString("desc", ""),
            obj.optString("tipo", ""),
            obj.optDouble("monto", 0.0).toString()
        ).joinToString("|")
    }



    internal fun stableArrayKey(obj: JSONObject, keyName: String): String {
        // Las fichas clínicas usan su `id` si viene informado (las heredadas conservan el prefijo "ficha:");
        // si está vacío, se usa un id estable derivado de la propia ficha.
        if (keyName == "id" && obj.looksLikeFichaClinicaJson()) {
            val firstId = obj.optString("id", "").trim()
            return when {
                firstId.isNotBlank() -> {
                    // Ids beginning ficha_legacy_ get the ficha: prefix, sharing key space with
                    // derived ids. "ficha_legacy_7" gives "ficha:ficha_legacy_7", while "abc"
                    // gives "id:abc".
                    val prefix = if (firstId.startsWith("ficha_legacy_")) "ficha:" else "id:"
                    "$prefix$firstId"
                }
                else -> "ficha:${obj.stableFichaId()}"
            }
        }

        // Other objects use the column's trimmed value, so an id of " 42 " gives "id:42".
        val raw = obj.optString(keyName, "").trim()
        if (raw.isNotBlank()) return "$keyName:$raw"

        // Sin valor en la columna: llave semántica con los datos del objeto o, si no hay, hash del JSON.
        val doc = obj.optPacienteDocFlexible().ifBlank { obj.optString("pacDoc", "") }.trim()
        val name = obj.optPacienteNombreFlexible().ifBlank { obj.optString("pacNombre", "") }.trim()
        val date = obj.optString("fecha", obj.optString("createdAt", "")).trim()
        val type = obj.optString("tipo", "").trim()
        val desc = obj.optString("desc", "").trim()
        val status = obj.optString("estado", "").trim()
        // A missing or non-numeric monto leaves an empty part; 12 gives "12.0".
        val amount = obj.optDouble("monto", Double.NaN).let { if (!it.isNaN()) it.toString() else "" }
        // Blank parts stay as empty slots, and only the outer pipes are trimmed. Doc "9" with tipo
        // "abono" gives "semantic:9|||abono".
        val semantic = listOf(doc, name, date, type, desc, status, amount)
            .joinToString("|")
            .trim('|')
        // When every part is blank, the key comes from the hash of the JSON text, so any
        // difference in that text, even field order, gives a different key.
        return if (semantic.isNotBlank()) "semantic:$semantic" else "json:${obj.toString().hashCode()}"
    }

    /**
     * Keys keep first-seen order, and duplicates collapse, so two remote objects sharing a key
     * count once.
     */
    private fun remoteKeys(remote: JSONArray, column: String): Set<String> {
        val keys = LinkedHashSet<String>()
        for (index in 0 until remote.length()) {
            val item = remote.optJSONObject(index) ?: continue
            keys.add(stableArrayKey(item, column))
        }
        return keys
    }

    /**
     * Built the same way as remoteKeys, but over the candidate array.
     */
    private fun candidateKeys(candidate: JSONArray, column: String): Set<String> {
        val keys = LinkedHashSet<String>()
        for (index in 0 until candidate.length()) {
            val item = candidate.optJSONObject(index) ?: continue
            keys.add(stableArrayKey(item, column))
        }
        return keys
    }

    /**
     * True when every remote key also appears in the candidate; extra candidate keys are allowed.
     * Remote {id:1, id:2} with candidate {id:2, id:3} fails, because id:1 would be lost.
     */
    private fun candidatePreservesRemote(candidate: JSONArray, remote: JSONArray, column: String): Boolean {
        val remoteKeys = remoteKeys(remote, column)
        val candidateKeys = candidateKeys(candidate, column)
        return candidateKeys.containsAll(remoteKeys)
    }

    /**
     * Remote objects go in first. A local object with the same key overwrites it but keeps that
     * key's earlier position, and keys found only locally are appended. Remote [A1, B] with local
     * [A2, C] gives [A2, B, C].
     */
    internal fun mergeById(local: JSONArray, remote: JSONArray, keyName: String): JSONArray {
        // Los objetos locales reemplazan a los remotos con la misma llave.
        val merged = LinkedHashMap<String, JSONObject>()
        putAllById(keyName, merged, remote, "remote")
        putAllById(keyName, merged, local, "local")
        val result = JSONArray()
        merged.values.forEach { result.put(it) }
        return result
    }

    /**
     * Within one array, a later duplicate overwrites an earlier one. The source argument plays no
     * part in the result.
     */
    private fun putAllById(column: String, target: MutableMap<String, JSONObject>, array: JSONArray, source: String) {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val key = stableArrayKey(item, column)
            target[key] = item
        }
    }


    /**
     * Replaces the first element that is either at editingSourceIndex or has the new object's key.
     * Later elements with that key are dropped, and non-object elements are kept as they are. With
     * base [A, B, A'] where A and A' share the new key and no index, the result is [N, B].
     */
    internal fun upsertObjectIntoArray(
        base: JSONArray,
        newObject: JSONObject,
        keyName: String,
        editingSourceIndex: Int?
    ): JSONArray {
        val result = JSONArray()
        val targetKey = stableArrayKey(newObject, keyName)
        var inserted = false

        for (index in 0 until base.length()) {
            val current = base.optJSONObject(index)
            if (current == null) {
                result.put(base.get(index))
                continue
            }

            val currentKey = stableArrayKey(current, keyName)
            val isEditingSource = editingSourceIndex != null && editingSourceIndex >= 0 && index == editingSourceIndex
            val sameObject = currentKey == targetKey

            if (!inserted && (isEditingSource || sameObject)) {
                result.put(newObject)
                inserted = true
            } else if (!inserted || !sameObject) {
                result.put(current)
            }
        }

        // Un objeto nuevo va al inicio del arreglo.
        if (!inserted) {
            val reordered = JSONArray().apply { put(newObject) }
            for (index in 0 until result.length()) reordered.put(result.get(index))
            return reordered
        }

        return result
    }

    /**
     * Sends a blocking request on the calling thread, so callers must already be off the main
     * thread. Every check keys on "id", whatever column the triple names, and the first failing
     * check stops the PATCH.
     */
    internal fun patchWorkspaceSafely(
        context: Context,
        token: String,
        workspace: WorkspaceResult,
        payloadJson: JSONObject,
        safetyChecks: List<Triple<String, JSONArray, JSONArray>>
    ): Boolean {
        // No se envía el PATCH si algún campo perdería objetos remotos.
        for (check in safetyChecks) {
            val column = check.first
            val remote = check.second
            val candidate = check.third
            if (!candidatePreservesRemote(candidate, remote, "id")) {
                Log.e(
                    "OPTICA_REPO",
                    "PATCH bloqueado por seguridad. El campo $column perdería datos remotos. remote=${remote.length()} candidate=${candidate.length()}"
                )
                return false
            }
        }

        // Requires a non-blank recordId; syncCachedWorkspaceFromList checks it before calling.
        val request = Request.Builder()
            .url("${ServerSettings.backendUrl}/api/collections/app_workspace/records/${workspace.recordId}")
            .header("Authorization", "Bearer $token")
            .patch(payloadJson.toString().toRequestBody(jsonMedia))
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // On an HTTP error the body is read only for the log, and the result is false.
                    Log.e("OPTICA_REPO", "PATCH seguro falló: ${response.code} - ${response.body?.string()}")
                }
                response.isSuccessful
            }
        } catch (e: Exception) {
            Log.e("OPTICA_REPO", "Error PATCH seguro", e)
            false
        }
    }

    /**
     * Each call gets a new random UUID, so two otherwise identical transactions keep separate keys
     * when merged. fecha and createdAt come from todayShort and todayIso.
     */
    internal fun transaccionJson(tipo: String, desc: String, monto: Double): JSONObject {
        return JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("fecha", todayShort())
            .put("createdAt", todayIso())
            .put("desc", desc)
            .put("tipo", tipo)
            .put("monto", monto)
    }
}
