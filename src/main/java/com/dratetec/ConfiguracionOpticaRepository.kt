/*
 * Loads and saves a branch's optical-store settings, which live in the "configuracion" field of an
 * app_workspace record on the backend. Each call sends a bearer token. Both public functions run
 * on the IO dispatcher and first find the workspace through fetchWorkspace, which scopes its query
 * by the license key and sucursal id from OpticaRepository.workspaceRef. If no workspace is found,
 * loading returns null and saving returns false. Saving sends a PATCH whose body carries only the
 * configuration, and success follows the HTTP status. One OkHttpClient is reused for every
 * request.
 */
package com.dratetec

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

private data class ConfigWorkspace(
    val id: String,
    val json: JSONObject
)

object ConfiguracionOpticaRepository {
    private val client = OkHttpClient()
    private val jsonMedia = "application/json; charset=utf-8".toMediaTypeOrNull()

    /**
     * A null result means the workspace lookup failed. A workspace that has no configuracion key
     * still yields a default OpticaSucursalConfig rather than null.
     */
    suspend fun cargarConfiguracion(context: Context, token: String): OpticaSucursalConfig? = withContext(Dispatchers.IO) {
        val workspace = fetchWorkspace(context, token) ?: return@withContext null
        val configRaw = workspace.json.opt("configuracion") ?: return@withContext OpticaSucursalConfig()
        // The field may hold a nested object or a JSON-encoded string. An unparseable string, or
        // any other type such as JSON null, becomes an empty object, so every field below falls
        // back to its default.
        val config = when (configRaw) {
            is JSONObject -> configRaw
            is String -> try {
                JSONObject(configRaw)
            } catch (e: Exception) {
                JSONObject()
            }
            else -> JSONObject()
        }
        OpticaSucursalConfig(
            empNombre = config.optString("emp_nombre", ""),
            empRuc = config.optString("emp_ruc", ""),
            empTel = config.optString("emp_tel", ""),
            empDir = config.optString("emp_dir", ""),
            empCiudad = config.optString("emp_ciudad", ""),
            empPais = config.optString("emp_pais", "Ecuador"),
            moneda = config.optString("moneda", "USD"),
            impuesto = config.opt("impuesto")?.toString() ?: "0",
            profNombre = config.optString("prof_nombre", ""),
            profRegistro = config.optString("prof_registro", ""),
            profFirma = config.optString("prof_firma", ""),
            empLogo = config.optString("emp_logo", "")
        )
    }

    suspend fun guardarConfiguracion(context: Context, token: String, config: OpticaSucursalConfig): Boolean = withContext(Dispatchers.IO) {
        val workspace = fetchWorkspace(context, token) ?: return@withContext false
        // The body holds only the configuracion key built from config.toJson(). No other workspace
        // fields are sent.
        val json = JSONObject().put("configuracion", config.toJson())
        val body = json.toString().toRequestBody(jsonMedia)
        val request = Request.Builder()
            .url("${ServerSettings.backendUrl}/api/collections/app_workspace/records/${workspace.id}")
            .header("Authorization", "Bearer $token")
            .patch(body)
            .build()
        try {
            // The body is read before checking the status so that the server's error text can be
            // logged. The function's result is response.isSuccessful.
            client.newCall(request).execute().use { response ->
                val text = response.body?.string()
                if (!response.isSuccessful) {
                    Log.e("CONFIG", "Error guardando configuración: ${response.code} - $text")
                }
                response.isSuccessful
            }
        } catch (e: Exception) {
            // Network and I/O failures are logged and reported as false instead of being thrown to
            // the caller.
            Log.e("CONFIG", "Excepción guardando configuración", e)
            false
        }
    }

    /**
     * The selected branch's workspace: the first record of the active license and sucursal (as the
     * data layer filters them); a missing list, an empty list or a blank id counts as not found.
     */
    private suspend fun fetchWorkspace(context: Context, token: String): ConfigWorkspace? = withContext(Dispatchers.IO) {
        val ref = OpticaRepository.workspaceRef(context)
        // Blank parts are skipped. For example, licenseKey "L1" with a blank sucursal gives
        // license_key="L1", and both parts present are joined with " && ".
        val scope = listOfNotNull(
            ref.licenseKey.takeIf { it.isNotBlank() }?.let { "license_key=\"$it\"" },
            ref.sucursalId.takeIf { it.isNotBlank() }?.let { "sucursal_id=\"$it\"" }
        ).joinToString(" && ")
        // When both parts are blank, no filter is sent and the server's first record is taken.
        val filter = if (scope.isBlank()) "" else "&filter=" + java.net.URLEncoder.encode(scope, "UTF-8")
        try {
            val request = Request.Builder()
                .url("${ServerSettings.backendUrl}/api/collections/app_workspace/records?perPage=1&page=1$filter")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                val body = response.body?.string()
                if (!response.isSuccessful || body == null) {
                    Log.e("CONFIG", "Error buscando workspace: ${response.code} - $body")
                    // A failed status or a missing body ends the lookup with null.
                    return@use null
                }
                val items = JSONObject(body).optJSONArray("items") ?: JSONArray()
                if (items.length() == 0) return@use null
                val item = items.getJSONObject(0)
                val id = item.optString("id")
                if (id.isBlank()) null else ConfigWorkspace(id, item)
            }
        } catch (e: Exception) {
            Log.e("CONFIG", "Excepción buscando workspace", e)
            // This also catches malformed JSON in the response body.
            null
        }
    }
}
