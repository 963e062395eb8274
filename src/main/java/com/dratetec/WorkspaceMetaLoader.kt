/*
 * Fetches only the id, clock and scope fields of the active workspace record, returning null when
 * there is no token or no way to identify the workspace. The stored workspace id is tried first
 * and accepted only if the record's license_key and sucursal_id match the non-blank session
 * values. Otherwise, when both license and branch are known, a filtered query runs and its first
 * item is used. parseMeta turns the chosen record into a WorkspaceMeta with one effective
 * timestamp. Network and parse failures yield null.
 */
package com.dratetec

import android.content.Context
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun OpticaRepository.fetchWorkspaceMeta(context: Context, token: String): OpticaRepository.WorkspaceMeta? = withContext(Dispatchers.IO) {
    val ref = workspaceRef(context)
    if (token.isBlank()) return@withContext null
    if (ref.workspaceId.isBlank() && (ref.licenseKey.isBlank() || ref.sucursalId.isBlank())) return@withContext null

    fun parseMeta(json: JSONObject?): OpticaRepository.WorkspaceMeta? {
        if (json == null) return null
        val workspaceId = json.optString("id", "")
        if (workspaceId.isBlank()) return null
        val fichas = json.optString("fichas_updated_at", "")
        val pedidos = json.optString("pedidos_updated_at", "")
        val top = json.optString("updated", "")
        val effectiveUpdated = maxOfModuleUpdated(fichas, pedidos, top)
        // True if either module timestamp is non-blank or either version is positive; for example,
        // fichas_version 3 with blank timestamps still counts.
        val hasModuleClocks =
            fichas.isNotBlank() ||
            pedidos.isNotBlank() ||
            json.optInt("fichas_version", 0) > 0 ||
            json.optInt("pedidos_version", 0) > 0
        return OpticaRepository.WorkspaceMeta(
            workspaceId,
            effectiveUpdated,
            hasModuleClocks,
            json.optString("sucursal_id", ref.sucursalId),
            json.optString("license_key", ref.licenseKey)
        )
    }

    if (ref.workspaceId.isNotBlank()) {
        val url = "${ServerSettings.backendUrl}/api/collections/app_workspace/records/${ref.workspaceId}?fields=id,updated,fichas_updated_at,fichas_version,pedidos_updated_at,pedidos_version,license_key,sucursal_id,client_name"
        val json = requestMeta(token, url)
        // A null json fails any scope check that is set, and if both scope values are blank a null
        // json still falls through.
        val scopeOk = (ref.licenseKey.isBlank() || json?.optString("license_key", "") == ref.licenseKey) &&
            (ref.sucursalId.isBlank() || json?.optString("sucursal_id", "") == ref.sucursalId)
        // Unlike fetchWorkspace, a mismatched stored id is not removed from the session here; the
        // filter query is simply tried next.
        if (json != null && scopeOk) return@withContext parseMeta(json)
    }

    if (ref.licenseKey.isNotBlank() && ref.sucursalId.isNotBlank()) {
        val filter = java.net.URLEncoder.encode("license_key=\"${ref.licenseKey}\" && sucursal_id=\"${ref.sucursalId}\"", "UTF-8")
        // With perPage=1, only the first matching record is read, whereas fetchWorkspace chooses
        // among up to 50 candidates.
        val url = "${ServerSettings.backendUrl}/api/collections/app_workspace/records?perPage=1&page=1&filter=$filter&fields=id,updated,fichas_updated_at,fichas_version,pedidos_updated_at,pedidos_version,license_key,sucursal_id,client_name"
        val json = requestMeta(token, url)
        return@withContext parseMeta(json)
    }
    null
}

private fun requestMeta(token: String, url: String): JSONObject? {
    val request = Request.Builder().url(url).header("Authorization", "Bearer $token").get().build()
    return try {
        OpticaRepository.client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
            if (!response.isSuccessful || responseBody == null) {
                Log.e("OPTICA_REPO", "Error GET meta workspace: ${response.code} - $responseBody")
                // The use lambda is inline, so this returns from requestMeta, and the response is
                // still closed.
                return null
            }
            if (url.contains("?perPage=")) {
                val items = JSONObject(responseBody).optJSONArray("items") ?: JSONArray()
                // An empty page means no workspace matched, so the result is null.
                if (items.length() == 0) null else items.optJSONObject(0)
            } else {
                JSONObject(responseBody)
            }
        }
    } catch (e: Exception) {
        // Network errors and malformed JSON both end here.
        Log.e("OPTICA_REPO", "Error cargando metadata workspace", e)
        null
    }
}
