/*
 * Loads and edits the staff accounts, branches and corporate email domain tied to a license key,
 * using a backend's REST collections with a bearer token, and mirrors that data in
 * SharedPreferences. cargarDatos drives the read path. It refreshes the session to learn the
 * license key, fetches the license, staff and branches one after another, and caches them; without
 * a key it answers from the cache instead. The create, update and delete methods trim and check
 * form input, build JSON bodies and pass them to the executeGet/Post/Patch/Delete helpers. Those
 * helpers run blocking OkHttp calls on the IO dispatcher and turn any failure into null or false,
 * and the write methods report a Boolean paired with a user-facing message.
 */
package com.dratetec

import android.content.SharedPreferences
import android.util.Log
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal object GestionUsuariosRepository {
    /**
     * The getter reads ServerSettings.backendUrl on every access, so a changed backend URL applies
     * to the next request without rebuilding this object.
     */
    private val BASE_URL get() = ServerSettings.backendUrl

    /**
     * One client is shared by every request here, so OkHttp reuses its connection pool across
     * calls.
     */
    private val client = OkHttpClient()

    private val jsonMedia =
        "application/json; charset=utf-8".toMediaTypeOrNull()

    private fun authHeader(token: String): String {
        return "Bearer $token"
    }

    /**
     * Form-encodes with UTF-8, so spaces become '+' and '=' or '"' become percent escapes, ready
     * to sit inside a query string.
     */
    fun encode(value: String): String {
        return URLEncoder.encode(value, "UTF-8")
    }

    /**
     * Builds the filter expression license_key="<key>" and encodes it whole for the filter
     * parameter; for example key ABC becomes license_key%3D%22ABC%22.
     */
    fun filterLicense(licenseKey: String): String {
        return encode("""license_key="$licenseKey"""")
    }

    /**
     * Returns the session plus license, staff and branches. The network values are used when
     * refreshSession yields a license key; otherwise the values come from the SharedPreferences
     * caches written on earlier successful loads.
     */
    suspend fun cargarDatos(
        token: String,
        prefs: SharedPreferences
    ): GestionUsuariosData {
        val sesion = refreshSession(token)

        // A blank key means the refresh failed or the user record carries no license, so no
        // filtered queries are sent and the cached domain, staff and branches are returned.
        if (sesion.licenseKey.isBlank()) {
            return GestionUsuariosData(
                session = sesion,
                license = LicenseInfoUsuarios(
                    dominioCorporativo = prefs.getString(
                        "gestion_usuarios_dominio_cache",
                        ""
                    ).orEmpty()
                ),
                staff = loadStaffCache(prefs),
                sucursales = loadSucursalesCache(prefs)
            )
        }

        // The three fetches run sequentially. Each returns a default or empty result on failure,
        // and that result is what gets saved to the cache below.
        val license = cargarLicencia(token, sesion.licenseKey)
        val staff = cargarStaff(token, sesion.licenseKey)
        val sucursales = cargarSucursales(token, sesion.licenseKey)

        saveStaffCache(prefs, staff)
        saveSucursalesCache(prefs, sucursales)

        // Only a non-blank domain is cached, so a license without one leaves the previously cached
        // domain untouched.
        if (license.dominioCorporativo.isNotBlank()) {
            prefs.edit()
                .putString(
                    "gestion_usuarios_dominio_cache",
                    license.dominioCorporativo
                )
                .apply()
        }

        return GestionUsuariosData(
            session = sesion,
            license = license,
            staff = staff,
            sucursales = sucursales
        )
    }

    /**
     * Posts an empty JSON body to auth-refresh and reads id, email and license_key from the
     * returned record. An HTTP error, a missing body or any exception yields SessionInfoUsuarios
     * built with its defaults instead of throwing.
     */
    suspend fun refreshSession(token: String): SessionInfoUsuarios {
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("$BASE_URL/api/collections/users/auth-refresh")
                    .header("Authorization", authHeader(token))
                    .post("{}".toRequestBody(jsonMedia))
                    .build()

                client.newCall(request).execute().use { response ->
                    val body = response.body?.string()

                    if (!response.isSuccessful || body == null) {
                        Log.e("USUARIOS", "auth-refresh error ${response.code}: $body")
                        // Leaves the IO block early with the default session; the surrounding use
                        // block still closes the response.
                        return@withContext SessionInfoUsuarios()
                    }

                    val json = JSONObject(body)
                    // A response without a record object gives empty strings for all three fields
                    // rather than an exception.
                    val record = json.optJSONObject("record") ?: JSONObject()

                    SessionInfoUsuarios(
                        userId = record.optString("id", ""),
                        email = record.optString("email", ""),
                        licenseKey = record.optString("license_key", "")
                    )
                }
            } catch (e: Exception) {
                Log.e("USUARIOS", "auth-refresh exception", e)
                SessionInfoUsuarios()
            }
        }
    }

    /**
     * Requests a single license record whose license_key matches. On failure or no match it
     * returns info carrying only the requested key and no server id, which makes guardarDominio
     * skip the remote update.
     */
    suspend fun cargarLicencia(
        token: String,
        licenseKey: String
    ): LicenseInfoUsuarios {
        val url =
            "$BASE_URL/api/collections/licenses/records" +
                "?perPage=1&page=1&filter=${filterLicense(licenseKey)}"

        val json = executeGet(token, url) ?: return LicenseInfoUsuarios(
            licenseKey = licenseKey
        )

        val items = json.optJSONArray("items") ?: JSONArray()

        if (items.length() == 0) {
            return LicenseInfoUsuarios(
                licenseKey = licenseKey
            )
        }

        val item = items.optJSONObject(0) ?: JSONObject()

        return LicenseInfoUsuarios(
            id = item.optString("id", ""),
            licenseKey = item.optString("license_key", licenseKey),
            dominioCorporativo = item.optString("dominio_corporativo", "")
        )
    }

    /**
     * Reads only the first page, capped at 200 staff records. Missing fields get defaults: role
     * "Vendedor", active true, empty strings elsewhere. The result is ordered by branch, then by
     * name, both compared lowercased.
     */
    suspend fun cargarStaff(
        token: String,
        licenseKey: String
    ): List<StaffUsuario> {
        val url =
            "$BASE_URL/api/collections/app_staff/records" +
                "?perPage=200&page=1&filter=${filterLicense(licenseKey)}"

        val json = executeGet(token, url) ?: return emptyList()
        val items = json.optJSONArray("items") ?: JSONArray()

        return buildList {
            for (i in 0 until items.length()) {
                // Entries that are not JSON objects are skipped instead of failing the whole list.
                val item = items.optJSONObject(i) ?: continue

                add(
                    StaffUsuario(
                        id = item.optString("id", ""),
                        staffName = item.optString("staff_name", ""),
                        email = item.optString("email", ""),
                        role = item.optString("role", "Vendedor"),
                        sucursalId = item.optString("sucursal_id", ""),
                        accessPin = item.optString("access_pin", ""),
                        isActive = item.optBoolean("is_active", true)
                    )
                )
            }
        }.sortedWith(
            compareBy<StaffUsuario> {
                // Locale.ROOT keeps the sort key independent of the device language, so "B" and
                // "b" always compare as "b".
                it.sucursalId.lowercase(Locale.ROOT)
            }.thenBy {
                it.staffName.lowercase(Locale.ROOT)
            }
        )
    }

    /**
     * Branches come from app_workspace records, and the display name is read from each record's
     * sucursal_id field, defaulting to "Matriz". distinctBy keeps the first record for each name,
     * so two workspaces sharing a sucursal_id appear once and the later id is dropped.
     */
    private suspend fun cargarSucursales(
        token: String,
        licenseKey: String
    ): List<SucursalUsuarios> {
        val url =
            "$BASE_URL/api/collections/app_workspace/records" +
                "?perPage=200&page=1&filter=${filterLicense(licenseKey)}"

        val json = executeGet(token, url) ?: return emptyList()
        val items = json.optJSONArray("items") ?: JSONArray()

        return buildList {
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue

                add(
                    SucursalUsuarios(
                        id = item.optString("id", ""),
                        nombre = item.optString("sucursal_id", "Matriz")
                    )
                )
            }
        }.distinctBy {
            it.nombre
        }
    }

    /**
     * Validates the domain, caches it locally, then patches dominio_corporativo on the license
     * record. It returns true only when the PATCH succeeds, yet the local cache is already written
     * whenever validation passed.
     */
    suspend fun guardarDominio(
        token: String,
        license: LicenseInfoUsuarios,
        dominio: String,
        prefs: SharedPreferences
    ): Pair<Boolean, String> {
        val validacion = validarDominioCorporativo(dominio)

        if (!validacion.first) {
            return false to validacion.second
        }

        val dominioValidado = validacion.second

        // The cache is written before any network step, so a validated domain survives a missing
        // license id or a failed sync.
        prefs.edit()
            .putString("gestion_usuarios_dominio_cache", dominioValidado)
            .apply()

        if (license.id.isBlank()) {
            return false to "Dominio guardado localmente. No se encontró la licencia en PocketBase."
        }

        val url = "$BASE_URL/api/collections/licenses/records/${license.id}"

        val body = JSONObject().apply {
            put("dominio_corporativo", dominioValidado)
        }

        val ok = executePatch(token, url, body)

        return if (ok) {
            true to "Dominio corporativo guardado correctamente."
        } else {
            false to "Dominio guardado localmente, pero no se pudo sincronizar con PocketBase."
        }
    }

    suspend fun crearStaff(
        token: String,
        licenseKey: String,
        nombre: String,
        usuario: String,
        dominio: String,
        rol: String,
        sucursal: String,
        password: String,
        pin: String
    ): Pair<Boolean, String> {
        val staffName = nombre.trim()
        val user = usuario.trim()
            .lowercase(Locale.ROOT)
            .replace(Regex("\\s+"), "")

        val dominioInput = dominio.trim()
            .lowercase(Locale.ROOT)

        val sucursalId = sucursal.trim()
        // A blank role falls back to "Vendedor", the same default the readers use.
        val role = rol.trim().ifBlank { "Vendedor" }

        if (staffName.isBlank() || user.isBlank() || password.isBlank()) {
            return false to "Nombre, usuario y contraseña son obligatorios."
        }

        if (password.length < 8) {
            return false to "La contraseña debe tener al menos 8 caracteres."
        }

        if (licenseKey.isBlank()) {
            return false to "No se encontró licencia activa para crear usuarios."
        }

        val validacion = validarDominioCorporativo(dominioInput)

        if (!validacion.first) {
            return false to validacion.second
        }

        val dominioFinal = validacion.second

        if (sucursalId.isBlank()) {
            return false to "Debe seleccionar una sucursal."
        }

        // dominioFinal always starts with '@' after validation, so plain concatenation forms a
        // complete address.
        val email = "$user$dominioFinal"

        val body = JSONObject().apply {
            put("email", email)
            put("password", password)
            // The same password is sent as its confirmation, so callers supply it only once.
            put("passwordConfirm", password)
            put("emailVisibility", true)
            put("license_key", licenseKey)
            put("staff_name", staffName)
            put("role", role)
            put("sucursal_id", sucursalId)
            put("access_pin", pin.trim())
            put("is_active", true)
        }

        val url = "$BASE_URL/api/collections/app_staff/records"

        val json = executePost(
            token = token,
            url = url,
            body = body
        )

        // Any parsed response counts as success. The failure message is generic because
        // executePost only logs the server's error text and returns null.
        return if (json != null) {
            true to "Usuario corporativo creado: $email"
        } else {
            false to "No se pudo crear el usuario. Revise si el correo ya existe o si la contraseña cumple los requisitos."
        }
    }

    /**
     * Sends every profile field on each PATCH, including is_active from activo and the trimmed
     * pin. Password fields are added only when a new password is given. Unlike crearStaff, a blank
     * branch is not rejected here.
     */
    suspend fun actualizarStaff(
        token: String,
        staff: StaffUsuario,
        nombre: String,
        usuario: String,
        dominio: String,
        rol: String,
        sucursal: String,
        oldPassword: String,
        newPassword: String,
        pin: String,
        activo: Boolean
    ): Pair<Boolean, String> {
        val staffName = nombre.trim()
        val user = usuario.trim()
            .lowercase(Locale.ROOT)
            .replace(Regex("\\s+"), "")

        val dominioInput = dominio.trim()
            .lowercase(Locale.ROOT)

        val sucursalId = sucursal.trim()
        val role = rol.trim().ifBlank { "Vendedor" }

        if (staff.id.isBlank()) {
            return false to "No se encontró el ID del empleado."
        }

        if (staffName.isBlank() || user.isBlank()) {
            return false to "Nombre y usuario son obligatorios."
        }

        val validacion = validarDominioCorporativo(dominioInput)

        if (!validacion.first) {
            return false to validacion.second
        }

        val dominioFinal = validacion.second

        // A blank new password keeps the current one, and oldPassword is then neither checked nor
        // sent.
        if (newPassword.isNotBlank()) {
            if (oldPassword.isBlank()) {
                return false to "Ingrese la contraseña actual del empleado para cambiar la clave."
            }

            if (newPassword.length < 8) {
                return false to "La nueva contraseña debe tener al menos 8 caracteres."
            }
        }

        val email = "$user$dominioFinal"

        val body = JSONObject().apply {
            put("staff_name", staffName)
            put("email", email)
            put("emailVisibility", true)
            put("sucursal_id", sucursalId)
            put("role", role)
            put("access_pin", pin.trim())
            put("is_active", activo)

            if (newPassword.isNotBlank()) {
                put("oldPassword", oldPassword)
                put("password", newPassword)
                put("passwordConfirm", newPassword)
            }
        }

        val url = "$BASE_URL/api/collections/app_staff/records/${staff.id}"

        val ok = executePatch(
            token = token,
            url = url,
            body = body
        )

        return if (ok) {
            true to "Personal actualizado correctamente."
        } else {
            false to "No se pudo actualizar. Revise correo, contraseña actual o permisos."
        }
    }

    /**
     * Deletes the app_staff record by its id; a blank id is rejected before any request is made.
     */
    suspend fun eliminarStaff(
        token: String,
        staff: StaffUsuario
    ): Pair<Boolean, String> {
        if (staff.id.isBlank()) {
            return false to "No se encontró el ID del empleado."
        }

        val url = "$BASE_URL/api/collections/app_staff/records/${staff.id}"

        val ok = executeDelete(token, url)

        return if (ok) {
            true to "Empleado eliminado correctamente."
        } else {
            false to "No se pudo eliminar el empleado."
        }
    }

    private fun validarDominioCorporativo(raw: String): Pair<Boolean, String> {
        var dominio = raw.trim().lowercase(Locale.ROOT)

        if (dominio.isBlank()) {
            return false to "Ingrese un dominio corporativo."
        }

        if (dominio.contains("@") && !dominio.startsWith("@")) {
            return false to "El dominio no debe contener texto antes del @. Use algo como @mioptica.com"
        }

        if (!dominio.startsWith("@")) {
            dominio = "@$dominio"
        }

        if (dominio.count { it == '@' } > 1) {
            return false to "Formato incorrecto. Solo debe existir un símbolo @."
        }

        val hasValidFormat =
            dominio.length >= 5 &&
                dominio.contains(".")

        if (!hasValidFormat) {
            return false to "Ingrese un dominio válido. Ejemplo: @mioptica.com"
        }

        if (dominio == "@optica.com") {
            return false to "Configure un dominio propio. No use @optica.com."
        }

        return true to dominio
    }

    /**
     * Returns the parsed body, or null on a non-2xx status, a missing body, a body that is not a
     * JSON object (JSONObject throws and the catch handles it) or a network exception. Callers
     * treat null as no data.
     */
    suspend fun executeGet(
        token: String,
        url: String
    ): JSONObject? {
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("Authorization", authHeader(token))
                    .get()
                    .build()

                client.newCall(request).execute().use { response ->
                    val body = response.body?.string()

                    if (!response.isSuccessful || body == null) {
                        Log.e("USUARIOS", "GET error ${response.code}: $body")
                        null
                    } else {
                        JSONObject(body)
                    }
                }
            } catch (e: Exception) {
                Log.e("USUARIOS", "GET exception", e)
                null
            }
        }
    }

    /**
     * Same contract as executeGet: a parsed JSON object on success, and null on any error status,
     * unparseable body or exception.
     */
    suspend fun executePost(
        token: String,
        url: String,
        body: JSONObject
    ): JSONObject? {
        return withContext(Dispatchers.IO) {
            try {
                val requestBody = body.toString().toRequestBody(jsonMedia)

                val request = Request.Builder()
                    .url(url)
                    .header("Authorization", authHeader(token))
                    .post(requestBody)
                    .build()

                client.newCall(request).execute().use { response ->
                    val textBody = response.body?.string()

                    if (!response.isSuccessful || textBody == null) {
                        Log.e("USUARIOS", "POST error ${response.code}: $textBody")
                        null
                    } else {
                        JSONObject(textBody)
                    }
                }
            } catch (e: Exception) {
                Log.e("USUARIOS", "POST exception", e)
                null
            }
        }
    }

    /**
     * Success depends only on the HTTP status. The body is read just for the error log, so a 2xx
     * with an empty or non-JSON body still returns true.
     */
    suspend fun executePatch(
        token: String,
        url: String,
        body: JSONObject
    ): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val requestBody = body.toString().toRequestBody(jsonMedia)

                val request = Request.Builder()
                    .url(url)
                    .header("Authorization", authHeader(token))
                    .patch(requestBody)
                    .build()

                client.newCall(request).execute().use { response ->
                    val textBody = response.body?.string()

                    if (!response.isSuccessful) {
                        Log.e("USUARIOS", "PATCH error ${response.code}: $textBody")
                    }

                    response.isSuccessful
                }
            } catch (e: Exception) {
                Log.e("USUARIOS", "PATCH exception", e)
                false
            }
        }
    }

    /**
     * Same contract as executePatch: true for any 2xx status, false for an error status or an
     * exception.
     */
    suspend fun executeDelete(
        token: String,
        url: String
    ): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("Authorization", authHeader(token))
                    .delete()
                    .build()

                client.newCall(request).execute().use { response ->
                    val textBody = response.body?.string()

                    if (!response.isSuccessful) {
                        Log.e("USUARIOS", "DELETE error ${response.code}: $textBody")
                    }

                    response.isSuccessful
                }
            } catch (e: Exception) {
                Log.e("USUARIOS", "DELETE exception", e)
                false
            }
        }
    }

    /**
     * Checks credentials by attempting a password login on the users collection, with no
     * Authorization header. It returns true on a 2xx status; the response body is never read.
     * Blank inputs return false without any network call.
     */
    suspend fun verificarPasswordAdmin(
        email: String,
        password: String
    ): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                if (email.isBlank() || password.isBlank()) return@withContext false

                val body = JSONObject().apply {
                    put("identity", email)
                    put("password", password)
                }

                val request = Request.Builder()
                    .url("$BASE_URL/api/collections/users/auth-with-password")
                    .post(body.toString().toRequestBody(jsonMedia))
                    .build()

                client.newCall(request).execute().use { response ->
                    response.isSuccessful
                }
            } catch (e: Exception) {
                Log.e("USUARIOS", "Error verificando contraseña admin", e)
                false
            }
        }
    }
    /**
     * Writes the same field names that cargarStaff reads from the server, so loadStaffCache can
     * parse with identical defaults. apply() commits asynchronously, so a read right after may
     * still see the old value.
     */
    fun saveStaffCache(
        prefs: SharedPreferences,
        staff: List<StaffUsuario>
    ) {
        val array = JSONArray()

        staff.forEach {
            array.put(
                JSONObject().apply {
                    put("id", it.id)
                    put("staff_name", it.staffName)
                    put("email", it.email)
                    put("role", it.role)
                    put("sucursal_id", it.sucursalId)
                    put("access_pin", it.accessPin)
                    put("is_active", it.isActive)
                }
            )
        }

        prefs.edit()
            .putString("gestion_usuarios_cache", array.toString())
            .apply()
    }

    /**
     * A missing key gives an empty list, and unparseable JSON is caught and also gives an empty
     * list. Order is kept as saved, which is already sorted when cargarDatos wrote it.
     */
    fun loadStaffCache(prefs: SharedPreferences): List<StaffUsuario> {
        val raw = prefs.getString("gestion_usuarios_cache", null)
            ?: return emptyList()

        return try {
            val array = JSONArray(raw)

            buildList {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue

                    add(
                        StaffUsuario(
                            id = item.optString("id", ""),
                            staffName = item.optString("staff_name", ""),
                            email = item.optString("email", ""),
                            role = item.optString("role", "Vendedor"),
                            sucursalId = item.optString("sucursal_id", ""),
                            accessPin = item.optString("access_pin", ""),
                            isActive = item.optBoolean("is_active", true)
                        )
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Stores each branch under "id" and "nombre", not the server's sucursal_id field, so only
     * loadSucursalesCache can read this format back.
     */
    private fun saveSucursalesCache(
        prefs: SharedPreferences,
        sucursales: List<SucursalUsuarios>
    ) {
        val array = JSONArray()

        sucursales.forEach {
            array.put(
                JSONObject().apply {
                    put("id", it.id)
                    put("nombre", it.nombre)
                }
            )
        }

        prefs.edit()
            .putString(
                "gestion_usuarios_sucursales_cache",
                array.toString()
            )
            .apply()
    }

    /**
     * A missing cache or corrupt JSON yields an empty list, and a missing name becomes an empty
     * string rather than "Matriz".
     */
    private fun loadSucursalesCache(prefs: SharedPreferences): List<SucursalUsuarios> {
        val raw = prefs.getString(
            "gestion_usuarios_sucursales_cache",
            null
        ) ?: return emptyList()

        return try {
            val array = JSONArray(raw)

            buildList {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue

                    add(
                        SucursalUsuarios(
                            id = item.optString("id", ""),
                            nombre = item.optString("nombre", "")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }
}
