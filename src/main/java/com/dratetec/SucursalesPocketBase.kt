/*
 * Loads, creates, renames and deletes a licence's branch records, and passes staff and domain
 * actions on to GestionUsuariosRepository. cargarSucursalesPocketBase reads the session token,
 * licence key and role from the DrateTecSession preferences. It then queries the workspace and
 * licence collections, and when a query returns nothing it falls back to copies cached in those
 * same preferences. The licence record becomes a LicenseAccessState, whose branch limit and status
 * gate creation through validarPermisoCrearSucursal. Each mutating call returns a
 * CreateSucursalResult with a message for the user, and only guardarDominioSucursales reads the
 * preferences itself.
 */
package com.dratetec

import android.content.Context
import androidx.compose.ui.graphics.Color
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Server side of the branch screen: the licence's branches (app_workspace), its licence state
 * (licenses) and staff (app_staff). The staff work is GestionUsuariosRepository's, shared with the
 * users screen; the branch list and licence record are kept in DrateTecSession for offline use.
 */
private const val SUCURSALES_CACHE_KEY = "sucursales_cache"
/**
 * Keys in the DrateTecSession preferences for the last fetched branch list and licence record;
 * each is written only after its fetch yields data and read only when a fetch yields nothing.
 */
private const val LICENSE_CACHE_KEY = "sucursales_license_cache"

/**
 * A getter rather than a stored value, so each call re-reads ServerSettings.backendUrl and picks
 * up a changed backend.
 */
private val workspacesUrl get() = "${ServerSettings.backendUrl}/api/collections/app_workspace/records"

/**
 * Builds a filter in which every pair must match, then passes it through
 * GestionUsuariosRepository.encode. For example, license_key to K plus sucursal_id to Centro
 * becomes license_key="K" && sucursal_id="Centro". JSONObject.quote escapes embedded quotes and
 * backslashes, so a quote in a branch name stays inside its string literal.
 */
private fun filtro(vararg pares: Pair<String, String>): String =
    GestionUsuariosRepository.encode(pares.joinToString(" && ") { (campo, valor) -> "$campo=${JSONObject.quote(valor)}" })

suspend fun cargarSucursalesPocketBase(context: Context): SucursalesLoadResult {
    val prefs = context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE)
    val token = prefs.getString("pb_token", "").orEmpty()
    val licenseKey = prefs.getString("session_license_key", "").orEmpty()
    // A session authenticated against app_staff is treated as staff; any other value, including a
    // missing one, is treated as the administrator, whose role defaults to Administrador.
    val isStaff = prefs.getString("auth_collection", "") == "app_staff"
    val role = prefs.getString("session_role", "").orEmpty().ifBlank { "Administrador" }
    val staffSucursal = prefs.getString("session_staff_sucursal_id", "").orEmpty()
    // Staff see only the branch they are assigned to.
    val filter = if (isStaff) filtro("license_key" to licenseKey, "sucursal_id" to staffSucursal) else filtro("license_key" to licenseKey)

    // Up to 200 branches are read in one page; a null response sends the code to the cached
    // fallbacks below.
    val workspaces = GestionUsuariosRepository.executeGet(token, "$workspacesUrl?perPage=200&page=1&filter=$filter")
    // Only the first matching licence record is used; an empty items list leaves licencia null,
    // exactly as a failed request does.
    val licencia = GestionUsuariosRepository.executeGet(
        token,
        "${ServerSettings.backendUrl}/api/collections/licenses/records?perPage=1&page=1&filter=${filtro("license_key" to licenseKey)}"
    )?.optJSONArray("items")?.optJSONObject(0)
    // The licence is cached only when a record was fetched, so an offline load keeps the last good
    // copy instead of overwriting it.
    licencia?.let { prefs.edit().putString(LICENSE_CACHE_KEY, it.toString()).apply() }
    // Falls back to the cached licence record; the corporate domain falls back to the one cached
    // under gestion_usuarios_dominio_cache.
    val licenseState = licenseAccessStateFrom(
        licencia ?: prefs.getString(LICENSE_CACHE_KEY, null)?.let { JSONObject(it) },
        licenseKey,
        prefs.getString("gestion_usuarios_dominio_cache", "").orEmpty()
    )
    // The same branch limit is copied into every Sucursal and into the result.
    val max = licenseState.maxSucursalesPermitidas

    // Fresh items win, then the cached array; with neither, the load throws, and the screen shows
    // the message as its error.
    val items = workspaces?.optJSONArray("items")
        ?: prefs.getString(SUCURSALES_CACHE_KEY, null)?.let { JSONArray(it) }
        ?: throw IllegalStateException("No se pudieron cargar las sucursales. Revise la conexión e intente de nuevo.")
    // Entries that are not objects are skipped. Fresh records carry pacientes and transacciones
    // arrays, so the counts are derived from those. Cached records hold only the precomputed
    // pacientesCount and cajaDiaria written below, which is why each field tries the array first
    // and the plain number second.
    val sucursales = (0 until items.length()).mapNotNull { items.optJSONObject(it) }.map { item ->
        Sucursal(
            id = item.optString("id", ""),
            clientName = item.optString("client_name", ""),
            sucursalId = item.optString("sucursal_id", ""),
            email = item.optString("email", ""),
            pacientesCount = item.optJSONArray("pacientes")?.length() ?: item.optInt("pacientesCount", 0),
            cajaDiaria = item.optJSONArray("transacciones")?.let(::cajaDeHoy) ?: item.optDouble("cajaDiaria", 0.0),
            licenseKey = item.optString("license_key", licenseKey),
            maxSucursalesPermitidas = max,
            role = role,
            isStaffAssigned = isStaff
        )
    }.sortedWith(SucursalIdComparator())
    // The cache is rewritten only from a fresh response. It stores the derived count and cash
    // instead of the child arrays, so an offline load never re-saves stale data.
    if (workspaces != null) {
        val cache = JSONArray()
        sucursales.forEach {
            cache.put(
                JSONObject().put("id", it.id).put("client_name", it.clientName).put("sucursal_id", it.sucursalId)
                    .put("email", it.email).put("pacientesCount", it.pacientesCount).put("cajaDiaria", it.cajaDiaria)
                    .put("license_key", it.licenseKey)
            )
        }
        prefs.edit().putString(SUCURSALES_CACHE_KEY, cache.toString()).apply()
    }

    // The roster is the users screen's, with its cache; staff accounts don't manage it.
    val staff = when {
        isStaff -> emptyList()
        workspaces != null -> GestionUsuariosRepository.cargarStaff(token, licenseKey).also { GestionUsuariosRepository.saveStaffCache(prefs, it) }
        else -> GestionUsuariosRepository.loadStaffCache(prefs)
    }
    // loadedFromCache follows the branch list only; the licence state can come from its cache even
    // when the branches were fetched, and the reverse.
    return SucursalesLoadResult(
        sucursales = sucursales,
        maxPermitidas = max,
        licenseKey = licenseKey,
        displayName = prefs.getString("session_name", "").orEmpty(),
        role = role,
        isStaff = isStaff,
        licenseState = licenseState,
        empleados = staff.map { StaffMember(it.id, it.staffName, it.email, it.role, it.sucursalId, it.accessPin, it.isActive) }
            .sortedWith(ThenByStaffNameComparator(StaffSucursalIdComparator())),
        loadedFromCache = workspaces == null
    )
}

/** Today's cash: today's income less today's expenses. */
private fun cajaDeHoy(transacciones: JSONArray): Double {
    // Today's ISO date (yyyy-MM-dd) is used as a text prefix, so only transactions whose createdAt
    // string starts with it count; createdAt is not parsed or converted between time zones.
    val hoy = LocalDate.now(ZoneId.systemDefault()).toString()
    return (0 until transacciones.length()).mapNotNull { transacciones.optJSONObject(it) }
        .filter { it.optString("createdAt", "").startsWith(hoy) }
        .sumOf {
            // Ingreso adds monto as stored, Egreso always subtracts its absolute value, and any
            // other tipo adds nothing: Ingreso 100, Egreso 30 and Egreso -20 give 100 - 30 - 20 =
            // 50.
            when (it.optString("tipo")) {
                "Ingreso" -> it.optDouble("monto", 0.0)
                "Egreso" -> -kotlin.math.abs(it.optDouble("monto", 0.0))
                else -> 0.0
            }
        }
}

/**
 * The licence record as the screen shows it. Without a record (the licence server did not answer)
 * the state is the "no data" one: inactive, so no branch can be entered.
 */
private fun licenseAccessStateFrom(record: JSONObject?, licenseKey: String, cachedDomain: String): LicenseAccessState {
    // A missing record, or a blank dominio_corporativo on it, uses the cached domain.
    val domain = record?.optString("dominio_corporativo", "").orEmpty().ifBlank { cachedDomain }
    if (record == null) return LicenseAccessState(licenseKey = licenseKey, corporateDomain = domain)
    // Dates are cut to their first ten characters and compared as strings with today's ISO date,
    // which orders correctly for yyyy-MM-dd. The comparison is strict, so an expiry of today still
    // counts as current.
    val expiry = record.optString("expiry_date", "").take(10)
    val vencida = expiry.isNotBlank() && LocalDate.now().toString() > expiry
    // Active requires status activa or active in any letter case and an unexpired date. An active
    // status past its expiry is labelled VENCIDA, and a record with no expiry never expires.
    val activa = record.optString("status", "").lowercase() in setOf("activa", "active") && !vencida
    val saldo = record.optDouble("saldo_pendiente", 0.0)
    val fechaLimite = record.optString("fecha_limite_pago", "").take(10)
    // Blocking requires a positive balance and a payment deadline that has passed. With saldo 50
    // before the deadline, or with no deadline, only avisoPagoMensaje is filled; once the deadline
    // passes, bloqueoMensaje is filled instead.
    val bloqueo = saldo > 0 && fechaLimite.isNotBlank() && LocalDate.now().toString() > fechaLimite
    // The limit is 1 when max_sucursales is absent and is raised to 1 when it is 0 or negative, so
    // at least one branch is always allowed; the status colour is green only when the licence is
    // active.
    return LicenseAccessState(
        licenseKey = record.optString("license_key", licenseKey),
        licenseType = record.optString("license_type", "").ifBlank { "No especificada" },
        statusLabel = if (activa) "ACTIVA" else if (vencida) "VENCIDA" else "INACTIVA",
        statusColor = if (activa) SucGreen else SucRed,
        expiryLabel = if (expiry.isBlank()) "Vencimiento no informado" else "Vence el $expiry",
        maxSucursalesPermitidas = record.optInt("max_sucursales", 1).coerceAtLeast(1),
        licenciaActiva = activa,
        bloqueoPorDeuda = bloqueo,
        deudaPendiente = saldo > 0,
        saldoPendiente = saldo,
        fechaLimitePago = fechaLimite,
        bloqueoMensaje = if (bloqueo) "Acceso denegado: el pago vencido el $fechaLimite está pendiente." else "",
        avisoPagoMensaje = if (saldo > 0 && !bloqueo) "Pago pendiente de ${moneyApp(saldo)}." else "",
        corporateDomain = domain
    )
}

/** Null when a branch may be created; otherwise why not. */
fun validarPermisoCrearSucursal(isStaff: Boolean, usadas: Int, maxPermitidas: Int, licenseState: LicenseAccessState): String? = when {
    isStaff -> "Solo el administrador puede crear sucursales."
    !licenseState.licenciaActiva -> "No se pueden crear sucursales: la licencia no está activa."
    licenseState.bloqueoPorDeuda -> licenseState.bloqueoMensaje.ifBlank { "No se pueden crear sucursales: existe un pago vencido pendiente." }
    usadas >= maxPermitidas -> "Límite alcanzado: la licencia permite $maxPermitidas sucursal(es) y ya existen $usadas."
    else -> null
}

/**
 * Requests only the ids of records with the same licence and exact branch name. Any match whose id
 * differs from exceptoId counts as a duplicate, so a rename can keep its own name. If the request
 * returns null, the name is treated as free.
 */
private suspend fun sucursalExiste(token: String, licenseKey: String, nombre: String, exceptoId: String = ""): Boolean {
    val items = GestionUsuariosRepository.executeGet(
        token, "$workspacesUrl?perPage=200&page=1&fields=id&filter=${filtro("license_key" to licenseKey, "sucursal_id" to nombre)}"
    )?.optJSONArray("items") ?: return false
    return (0 until items.length()).any { items.optJSONObject(it)?.optString("id") != exceptoId }
}

suspend fun crearSucursalPocketBase(
    token: String,
    licenseKey: String,
    nombreSucursal: String,
    displayName: String,
    userEmail: String
): CreateSucursalResult {
    // The trimmed name is both checked and stored, so surrounding spaces cannot create a second
    // branch with the same name.
    val nombre = nombreSucursal.trim()
    if (nombre.isBlank()) return CreateSucursalResult(false, "Ingrese el nombre de la sucursal.")
    if (licenseKey.isBlank()) return CreateSucursalResult(false, "No se encontró la licencia de la sesión.")
    if (sucursalExiste(token, licenseKey, nombre)) return CreateSucursalResult(false, "Ya existe una sucursal llamada “$nombre”.")
    val body = JSONObject()
        .put("license_key", licenseKey)
        .put("sucursal_id", nombre)
        .put("client_name", displayName)
        .put("email", userEmail)
    // A new branch starts with an empty array for each of these child lists.
    listOf("pacientes", "fichas_clinicas", "pedidos", "transacciones", "inventario", "citas").forEach { body.put(it, JSONArray()) }
    // A non-null POST response is taken as success.
    return if (GestionUsuariosRepository.executePost(token, workspacesUrl, body) != null) {
        CreateSucursalResult(true, "Sucursal “$nombre” creada correctamente.")
    } else {
        CreateSucursalResult(false, "No se pudo crear la sucursal “$nombre”.")
    }
}

/** Renames the branch and moves its staff to the new name (staff are assigned by branch name). */
suspend fun editarSucursalPocketBase(
    token: String,
    licenseKey: String,
    recordId: String,
    displayId: String,
    nuevoNombre: String
): CreateSucursalResult {
    val nombre = nuevoNombre.trim()
    if (nombre.isBlank()) return CreateSucursalResult(false, "Ingrese el nombre de la sucursal.")
    // Excluding recordId lets a branch be saved under its current name without failing the
    // duplicate check.
    if (sucursalExiste(token, licenseKey, nombre, exceptoId = recordId)) {
        return CreateSucursalResult(false, "Ya existe una sucursal llamada “$nombre”.")
    }
    // The workspace is renamed first; if that fails, no staff record is touched.
    if (!GestionUsuariosRepository.executePatch(token, "$workspacesUrl/$recordId", JSONObject().put("sucursal_id", nombre))) {
        return CreateSucursalResult(false, "No se pudo renombrar la sucursal “$displayId”.")
    }
    // Staff point at a branch by its name, so every account still holding the old displayId is
    // patched to the new name.
    GestionUsuariosRepository.cargarStaff(token, licenseKey).filter { it.sucursalId == displayId }.forEach {
        GestionUsuariosRepository.executePatch(
            token, "${ServerSettings.backendUrl}/api/collections/app_staff/records/${it.id}", JSONObject().put("sucursal_id", nombre)
        )
    }
    return CreateSucursalResult(true, "Sucursal “$displayId” renombrada a “$nombre”.")
}

/**
 * Only the workspace record is deleted; the message names the branch by displayId rather than by
 * record id.
 */
suspend fun eliminarSucursalPocketBase(token: String, recordId: String, displayId: String): CreateSucursalResult =
    if (GestionUsuariosRepository.executeDelete(token, "$workspacesUrl/$recordId")) {
        CreateSucursalResult(true, "Sucursal “$displayId” eliminada.")
    } else {
        CreateSucursalResult(false, "No se pudo eliminar la sucursal “$displayId”.")
    }

// Staff of the branch screen: the users screen's implementation (GestionUsuariosRepository).

/** [corporateDomain] is the domain the account's email is built with. */
suspend fun crearStaffPocketBase(
    token: String,
    licenseKey: String,
    corporateDomain: String,
    nombre: String,
    usuario: String,
    rolStaff: String,
    sucursalAsignada: String,
    password: String,
    pin: String
): CreateSucursalResult {
    // The repository takes the domain after the user name, unlike this function's parameter order.
    val (ok, message) = GestionUsuariosRepository.crearStaff(token, licenseKey, nombre, usuario, corporateDomain, rolStaff, sucursalAsignada, password, pin)
    return CreateSucursalResult(ok, message)
}

suspend fun editarStaffPocketBase(
    token: String,
    staffId: String,
    corporateDomain: String,
    nombre: String,
    usuario: String,
    rolStaff: String,
    sucursalAsignada: String,
    oldPassword: String,
    newPassword: String,
    pin: String,
    activo: Boolean
): CreateSucursalResult {
    // Only the id is filled in on the StaffUsuario passed; every other value goes as a separate
    // argument.
    val (ok, message) = GestionUsuariosRepository.actualizarStaff(
        token, StaffUsuario(id = staffId), nombre, usuario, corporateDomain, rolStaff, sucursalAsignada, oldPassword, newPassword, pin, activo
    )
    return CreateSucursalResult(ok, message)
}

suspend fun eliminarStaffPocketBase(
    token: String,
    userEmail: String,
    adminPassword: String,
    staffId: String,
    staffName: String
): CreateSucursalResult {
    // The administrator's password is verified before any delete request; a wrong password stops
    // here.
    if (!GestionUsuariosRepository.verificarPasswordAdmin(userEmail, adminPassword)) {
        return CreateSucursalResult(false, "Contraseña de administrador incorrecta.")
    }
    val (ok, message) = GestionUsuariosRepository.eliminarStaff(token, StaffUsuario(id = staffId, staffName = staffName))
    return CreateSucursalResult(ok, message)
}

/** The corporate domain, saved through the users screen's implementation (locally, then on the licence). */
suspend fun guardarDominioSucursales(context: Context, dominio: String): CreateSucursalResult {
    val prefs = context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE)
    val token = prefs.getString("pb_token", "").orEmpty()
    // The licence record is fetched first, then handed to guardarDominio together with the
    // preferences.
    val license = GestionUsuariosRepository.cargarLicencia(token, prefs.getString("session_license_key", "").orEmpty())
    val (ok, message) = GestionUsuariosRepository.guardarDominio(token, license, dominio, prefs)
    return CreateSucursalResult(ok, message)
}

/**
 * Green marks an active licence; red marks an inactive or expired status and the delete action in
 * the staff list.
 */
internal val SucGreen = Color(0xFF14B87A)
internal val SucRed = Color(0xFFFF5A52)
