package com.dratetec

import android.content.Context
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null when the token is blank, there is nothing to search by, or nothing can be loaded.
 * On success, the chosen workspace becomes the active session.
 */
internal suspend fun OpticaRepository.fetchWorkspace(context: Context, token: String): WorkspaceResult? = withContext(Dispatchers.IO) {
    val ref = workspaceRef(context)
    if (token.isBlank()) return@withContext null
    // Searching needs either a stored workspace id or both license and sucursal, because the
    // filter query requires both.
    if (ref.workspaceId.isBlank() && (ref.licenseKey.isBlank() || ref.sucursalId.isBlank())) {
        Log.e("OPTICA_REPO", "No hay workspace activo ni licencia/sucursal para buscar expediente.")
        return@withContext null
    }

    val directResult = if (ref.workspaceId.isNotBlank()) requestWorkspace(token, ref, "${ServerSettings.backendUrl}/api/collections/app_workspace/records/${ref.workspaceId}") else null
    // A blank license or sucursal in the stored ref accepts whatever value the record holds.
    val directValidForScope =
        directResult != null &&
        (ref.licenseKey.isBlank() || directResult.optString("license_key", "") == ref.licenseKey) &&
        (ref.sucursalId.isBlank() || directResult.optString("sucursal_id", "") == ref.sucursalId)

    // A stored workspace id whose record belongs to another scope is dropped. One that could not be
    // loaded (offline) stays: it is still the branch the user entered.
    val directResultUsable = if (directResult != null && !directValidForScope) {
        Log.e("OPTICA_REPO", "active_workspace_id no coincide con licencia/sucursal. Se buscará por license_key + sucursal_id.")
        // Only the stored id is removed. The ref already read keeps its values for the rest of
        // this call.
        context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE).edit().remove("active_workspace_id").apply()
        null
    } else directResult

    val filterResult = if (ref.licenseKey.isNotBlank() && ref.sucursalId.isNotBlank()) {
        requestWorkspace(token, ref, "${ServerSettings.backendUrl}/api/collections/app_workspace/records?perPage=50&page=1&filter=" +
            java.net.URLEncoder.encode("license_key=\"${ref.licenseKey}\" && sucursal_id=\"${ref.sucursalId}\"", "UTF-8"))
    } else null

    // Prefer the workspace holding more pacientes, then more fichas
    val bestResult =
        if (filterResult != null) {
            // -1 stands for no usable direct result. With 3 pacientes and 10 fichas each way, a
            // filter result with 12 fichas wins; a full tie keeps the direct one.
            val directPaciente = directResultUsable?.let { jsonArrayLengthFlexible(it, "pacientes") } ?: -1
            val filterPaciente = jsonArrayLengthFlexible(filterResult, "pacientes")
            val directFicha = directResultUsable?.let { jsonArrayLengthFlexible(it, "fichas_clinicas") } ?: -1
            val filterFicha = jsonArrayLengthFlexible(filterResult, "fichas_clinicas")
            if (directResultUsable == null || filterPaciente > directPaciente || (filterPaciente == directPaciente && filterFicha > directFicha)) filterResult else directResultUsable
        } else directResultUsable

    if (bestResult == null) return@withContext null
    // Falls back to the stored id when the record has no "id".
    val chosenWorkspaceId = bestResult.optString("id", ref.workspaceId)
    if (chosenWorkspaceId.isBlank()) return@withContext null

    // Values from the chosen record fill the session keys that are not set. Keys already set (the
    // branch the user entered) stay, so the cache key they form does not change under a flow.
    val session = context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE)
    val edit = session.edit()
    fun fill(key: String, value: String) { if (session.getString(key, "").isNullOrBlank() && value.isNotBlank()) edit.putString(key, value) }
    fill("active_workspace_id", chosenWorkspaceId)
    fill("active_sucursal_id", bestResult.optString("sucursal_id", ref.sucursalId))
    fill("active_license_key", bestResult.optString("license_key", ref.licenseKey))
    fill("active_client_name", bestResult.optString("client_name", ref.clientName))
    edit.apply()

    // No freshness stamp is stored here: the callers that save the record's arrays store it
    // (ensureFreshDataWorkspace, with the meta's clock), so a stamp never claims arrays not saved.
    WorkspaceResult(chosenWorkspaceId, bestResult)
}

/**
 * Never throws. HTTP errors, a missing body, and parse or network failures all give null.
 */
private fun requestWorkspace(token: String, ref: OpticaRepository.WorkspaceRef, url: String): JSONObject? {
    val request = Request.Builder().url(url).header("Authorization", "Bearer $token").get().build()
    return try {
        OpticaRepository.client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
            if (!response.isSuccessful || responseBody == null) {
                Log.e("OPTICA_REPO", "Error GET workspace: ${response.code} - $responseBody")
                return null
            }
            // Filter queries return a page of candidates to choose from
            if (url.contains("?perPage=")) {
                // A missing "items" becomes an empty array before choosing.
                val items = JSONObject(responseBody).optJSONArray("items") ?: JSONArray()
                OpticaRepository.chooseBestWorkspaceCandidate(items, ref)
            } else {
                JSONObject(responseBody)
            }
        }
    } catch (e: Exception) {
        Log.e("OPTICA_REPO", "Error cargando workspace", e)
        null
    }
}
