package com.dratetec

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// The selected branch's patients, offline first: the branch's `pacientes` array is cached in the
// workspace cache (pacientes_<branch>); a patient deleted here is removed from the cache and kept as
// a tombstone (deleted_pacientes_<branch>) until the server's array has lost it too. Pending
// patient changes are exactly those tombstones.

private const val PACIENTES_TAG = "OPTICA_PACIENTES"
private const val PACIENTES = "pacientes"

/** A stable key per patient: the trimmed document, or the name when there is none. */
fun Paciente.buildPacienteKey(): String = doc.trim().lowercase().ifBlank { nombre.trim().lowercase() }

/**
 * The branch's app_workspace record, by licence and branch (or by the entered record's id); among
 * several candidates the one with most pacientes, then most fichas, then the entered id wins.
 */
private fun fetchPacientesRecord(token: String, ref: OpticaRepository.WorkspaceRef): PacientesWorkspaceResult? {
    val filter = if (ref.licenseKey.isNotBlank() && ref.sucursalId.isNotBlank()) {
        "license_key=\"${ref.licenseKey}\" && sucursal_id=\"${ref.sucursalId}\""
    } else {
        "id=\"${ref.workspaceId}\""
    }
    val request = Request.Builder()
        .url("${ServerSettings.backendUrl}/api/collections/app_workspace/records?perPage=50&page=1&filter=" +
            URLEncoder.encode(filter, "UTF-8"))
        .header("Authorization", "Bearer $token")
        .get()
        .build()
    OpticaRepository.client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) return null
        val items = JSONObject(response.body?.string().orEmpty()).optJSONArray("items") ?: JSONArray()
        val best = (0 until items.length()).mapNotNull { items.optJSONObject(it) }
            .maxWithOrNull(ActiveIdThenComparator(TransaccionesThenComparator(PedidosThenComparator(FichasClinicasThenComparator(PacientesCountComparator()))), ref.workspaceId))
            ?: return null
        return PacientesWorkspaceResult(best.optString("id"), best)
    }
}

fun isPacientesPendingSync(context: Context): Boolean {
    val ref = OpticaRepository.workspaceRef(context)
    return OpticaRepository.loadDeletedExpedienteKeys(context, ref, PACIENTES).isNotEmpty()
}

/**
 * The branch's patients. With [forceRemote] the server is asked first and its list (less the
 * patients deleted here and not yet uploaded) replaces the cache; without it a cached list is used
 * as is. When the server can't answer the cache is shown; with no cache either, this throws.
 */
suspend fun fetchPacientes(context: Context, token: String, forceRemote: Boolean): List<Paciente> = withContext(Dispatchers.IO) {
    val ref = OpticaRepository.workspaceRef(context)
    val cached = OpticaRepository.loadArray(context, ref, PACIENTES)
    val hasCache = cached.length() > 0
    if (!forceRemote && hasCache) return@withContext AppWorkspaceRepository.parsePacientes(cached)
    val remote = try {
        fetchPacientesRecord(token, ref)?.json
    } catch (e: Exception) {
        Log.e(PACIENTES_TAG, "No se pudieron descargar los pacientes: ${e.message}")
        null
    }
    if (remote == null) {
        if (hasCache) return@withContext AppWorkspaceRepository.parsePacientes(cached)
        throw IllegalStateException("No se pudieron cargar los pacientes. Revise la conexión.")
    }
    val list = OpticaRepository.filterArrayExcludingDeletedKeys(
        OpticaRepository.jsonArray(remote, PACIENTES),
        "doc",
        OpticaRepository.loadDeletedExpedienteKeys(context, ref, PACIENTES)
    )
    OpticaRepository.saveArray(context, ref, PACIENTES, list)
    AppWorkspaceRepository.parsePacientes(list)
}

/**
 * Removes [paciente] from the branch's cached patients and marks the removal pending; the upload is
 * left to the sync. False when the patient is not in the cache.
 */
suspend fun eliminarPaciente(context: Context, paciente: Paciente): Boolean = withContext(Dispatchers.IO) {
    val ref = OpticaRepository.workspaceRef(context)
    val cached = OpticaRepository.loadArray(context, ref, PACIENTES)
    val index = (0 until cached.length()).firstOrNull { i ->
        AppWorkspaceRepository.parsePacientes(JSONArray().put(cached.opt(i))).firstOrNull() == paciente
    } ?: return@withContext false
    OpticaRepository.addDeletedExpedienteKey(
        context, ref, PACIENTES, OpticaRepository.stableArrayKey(cached.getJSONObject(index), "doc")
    )
    cached.remove(index)
    OpticaRepository.saveArray(context, ref, PACIENTES, cached)
    true
}

/**
 * Uploads the pending patient changes: the server's current array less the deleted patients is
 * patched into the branch's record, so patients added meanwhile elsewhere stay. True when nothing is
 * pending any more.
 */
suspend fun syncPacientesCacheNow(context: Context, token: String): Boolean = withContext(Dispatchers.IO) {
    val ref = OpticaRepository.workspaceRef(context)
    val deleted = OpticaRepository.loadDeletedExpedienteKeys(context, ref, PACIENTES)
    try {
        val record = fetchPacientesRecord(token, ref) ?: return@withContext false
        val remote = OpticaRepository.jsonArray(record.json, PACIENTES)
        val merged = OpticaRepository.filterArrayExcludingDeletedKeys(remote, "doc", deleted)
        if (merged.length() != remote.length()) {
            val request = Request.Builder()
                .url("${ServerSettings.backendUrl}/api/collections/app_workspace/records/${record.id}")
                .header("Authorization", "Bearer $token")
                .patch(JSONObject().put(PACIENTES, merged).toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            if (!OpticaRepository.client.newCall(request).execute().use { it.isSuccessful }) return@withContext false
        }
        OpticaRepository.saveArray(context, ref, PACIENTES, merged)
        OpticaRepository.clearDeletedExpedienteKeys(context, ref, PACIENTES)
        true
    } catch (e: Exception) {
        Log.e(PACIENTES_TAG, "No se pudieron sincronizar los pacientes: ${e.message}")
        false
    }
}

/** Hands the upload to PacientesSyncWorker, run once the network is connected. */
private fun enqueuePacientesSync(context: Context) {
    val request = OneTimeWorkRequestBuilder<PacientesSyncWorker>()
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()
    WorkManager.getInstance(context.applicationContext)
        .enqueueUniqueWork("dratetec_sync_pacientes", ExistingWorkPolicy.REPLACE, request)
}

/**
 * Uploads the pending patient changes in [scope] and shows the outcome; offline, or when the upload
 * fails, the background worker takes them over. Without [force] nothing runs unless a change is
 * pending.
 */
fun syncPacientesAutomatico(
    token: String,
    context: Context,
    internetDisponible: Boolean,
    scope: CoroutineScope,
    isSyncingNow: MutableState<Boolean>,
    pendingSync: MutableState<Boolean>,
    lastSaveMessage: MutableState<String>,
    uiState: MutableState<PacientesUiState>,
    force: Boolean
) {
    scope.launch {
        if (isSyncingNow.value || (!force && !isPacientesPendingSync(context))) return@launch
        if (!internetDisponible) {
            enqueuePacientesSync(context)
            pendingSync.value = isPacientesPendingSync(context)
            lastSaveMessage.value = "Sin conexión: los cambios de pacientes se sincronizarán al volver la conexión."
            return@launch
        }
        isSyncingNow.value = true
        val ok = syncPacientesCacheNow(context, token)
        if (ok) {
            uiState.value = PacientesUiState.Success(fetchPacientes(context, token, false))
            lastSaveMessage.value = "Pacientes sincronizados con la nube."
        } else {
            enqueuePacientesSync(context)
            lastSaveMessage.value = "No se pudo sincronizar con la nube. Se reintentará automáticamente."
        }
        pendingSync.value = isPacientesPendingSync(context)
        isSyncingNow.value = false
    }
}
