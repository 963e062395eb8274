/*
 * Decides whether the mobile licence lets the app open or keep running. It reads expiry and
 * device-type values from the "DrateTecSession" shared preferences and, when a validated network
 * is up, adds a server check. Each check path first runs normalizeMobileLicenseCache, so the three
 * expiry keys agree and duration_movil matches the type. getMobileLicenseCachedBlockingMessage
 * then turns the cache into a block message or null, and enforceMobileLicenseAccess adds the
 * network and server step. MobileLicenseRuntimeGuard repeats that on a timer until a block, then
 * wipes the session and calls back with the reason, which is kept under a key that survives the
 * wipe.
 */
package com.dratetec

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

private const val MOBILE_GUARD_TAG = "MOBILE_LICENSE_GUARD"
private const val SESSION_PREFS_NAME = "DrateTecSession"

private const val KEY_DEVICE_TYPE = "device_movil_type"
private const val KEY_DURATION = "duration_movil"
/**
 * The expiry date is kept under three keys, and readers try them in canonical, server-name, cache
 * order.
 */
private const val KEY_EXPIRY_SERVER_NAME = "expiry_date_movil"
private const val KEY_EXPIRY_CACHE = "expiry_date_movil_cache"
private const val KEY_EXPIRY_CANONICAL = "mobile_expiry_date"
private const val KEY_LAST_VALID_AT = "mobile_license_last_valid_at"
private const val KEY_LAST_BLOCK_REASON = "mobile_license_last_block_reason"
private const val KEY_LAST_CACHE_NORMALIZED_AT = "mobile_license_cache_normalized_at"

/**
 * No consulta internet. Consolida la fecha movil en todas las keys conocidas
 * cuando ya existe en alguna de ellas y ajusta duration_movil segun el tipo.
 */
fun normalizeMobileLicenseCache(context: Context) {
    val session = context.getSharedPreferences(SESSION_PREFS_NAME, Context.MODE_PRIVATE)

    // Takes the first non-blank value in canonical, server-name, cache order; orEmpty and the
    // elvis fallbacks turn missing keys into blanks so ifBlank moves on to the next key. The value
    // is copied untrimmed, unlike readCachedMobileExpiryRaw.
    val expiryRaw = session.getString(KEY_EXPIRY_CANONICAL, "")
        .orEmpty()
        .ifBlank { session.getString(KEY_EXPIRY_SERVER_NAME, "") ?: "" }
        .ifBlank { session.getString(KEY_EXPIRY_CACHE, "") ?: "" }

    val deviceType = session.getString(KEY_DEVICE_TYPE, "")
        .orEmpty()
        .trim()
        .lowercase()

    // The normalization timestamp is written on every call, even when nothing else changes.
    val editor = session.edit()
        .putLong(KEY_LAST_CACHE_NORMALIZED_AT, System.currentTimeMillis())

    // When all three keys are blank nothing is written, so a missing expiry stays missing.
    if (expiryRaw.isNotBlank()) {
        editor.putString(KEY_EXPIRY_CANONICAL, expiryRaw)
            .putString(KEY_EXPIRY_SERVER_NAME, expiryRaw)
            .putString(KEY_EXPIRY_CACHE, expiryRaw)
    }

    // permanente forces duration 0; anual sets 365 only when the stored duration is absent, zero
    // or negative, so a positive value such as 730 is kept. Any other type leaves the duration
    // untouched.
    if (deviceType == "permanente") {
        editor.putInt(KEY_DURATION, 0)
    } else if (deviceType == "anual" && session.getInt(KEY_DURATION, 0) <= 0) {
        editor.putInt(KEY_DURATION, 365)
    }

    // apply updates the in-memory preferences at once, so reads that follow in the callers already
    // see the merged keys.
    editor.apply()
}

/**
 * Validacion inmediata solo mediante cache local.
 *
 * Regla:
 * - permanente, o sin expiry y no anual => permite abrir.
 * - anual sin expiry movil guardado => bloquea.
 * - fecha ilegible => bloquea.
 * - fecha vencida => bloquea.
 */
fun getMobileLicenseCachedBlockingMessage(context: Context): String? {
    normalizeMobileLicenseCache(context)

    val session = context.getSharedPreferences(SESSION_PREFS_NAME, Context.MODE_PRIVATE)
    val type = session.getString(KEY_DEVICE_TYPE, "")
        .orEmpty()
        .trim()
        .lowercase()

    // Read after normalizing, so a date held under any one of the three keys is enough.
    val expiryRaw = readCachedMobileExpiryRaw(context)

    // permanente is checked first, so it allows access even when an expiry date is stored.
    if (type == "permanente") {
        return null
    }

    if (type == "anual" && expiryRaw.isBlank()) {
        return "La licencia móvil anual no tiene expiry_date_movil guardado en caché. Conecte internet para validar el acceso."
    }

    // Any type other than anual, including a blank type, is allowed when no date is stored.
    if (expiryRaw.isBlank()) {
        return null
    }

    val expiryDate = parseMobileLicenseDate(expiryRaw)
        ?: return "No se pudo leer la fecha expiry_date_movil guardada. Conecte internet para validar nuevamente."

    val today = LocalDate.now(ZoneId.systemDefault())
    // The expiry day itself still passes; blocking starts the day after, judged in the device time
    // zone.
    if (today.isAfter(expiryDate)) {
        return "La licencia móvil anual venció el ${formatMobileLicenseDate(expiryDate)}. Renueve el plan para volver a usar el sistema."
    }

    return null
}

/**
 * Valida primero contra la cache local y, si hay internet validado, contra el servidor.
 * Si la consulta al servidor falla, se permite el acceso.
 */
suspend fun enforceMobileLicenseAccess(context: Context): MobileLicenseGuardDecision {
    // All preference, network and server work runs on the IO dispatcher.
    return withContext(Dispatchers.IO) {
        normalizeMobileLicenseCache(context)

        // A cached block returns before any network access, and its message is stored as the last
        // block reason.
        val cachedMessage = getMobileLicenseCachedBlockingMessage(context)
        if (cachedMessage != null) {
            saveMobileLicenseBlockReason(context, cachedMessage)
            return@withContext MobileLicenseGuardDecision(
                allowed = false,
                message = cachedMessage,
                source = "cache"
            )
        }

        // Without an active network that has both INTERNET and VALIDATED capabilities, the cached
        // verdict stands and the server is not contacted.
        if (!hasValidatedInternetForMobileGuard(context)) {
            return@withContext MobileLicenseGuardDecision(
                allowed = true,
                message = "Modo offline autorizado por caché móvil vigente.",
                source = "offline_cache"
            )
        }

        val validInServer = try {
            verifyLicenseOnServerSilently(context)
        } catch (e: Exception) {
            Log.e(MOBILE_GUARD_TAG, "No se pudo validar contra servidor", e)
            true
        }

        // Normalized again so that any expiry keys written during the server call are consolidated
        // before the next cached check.
        normalizeMobileLicenseCache(context)

        // A server pass records the time and removes the stored block reason.
        if (validInServer) {
            context.getSharedPreferences(SESSION_PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_LAST_VALID_AT, System.currentTimeMillis())
                .remove(KEY_LAST_BLOCK_REASON)
                .apply()

            MobileLicenseGuardDecision(
                allowed = true,
                message = "Licencia móvil vigente.",
                source = "server"
            )
        } else {
            val message = "El acceso para este dispositivo fue revocado o la licencia móvil expiró. Inicie sesión nuevamente o renueve el plan."
            saveMobileLicenseBlockReason(context, message)

            MobileLicenseGuardDecision(
                allowed = false,
                message = message,
                source = "server"
            )
        }
    }
}

/**
 * Revalida la licencia periodicamente; al bloquearse limpia la sesion local
 * y notifica con el motivo.
 */
@Composable
fun MobileLicenseRuntimeGuard(
    checkIntervalMillis: Long = 15_000L,
    onBlocked: (String) -> Unit
) {
    val context = LocalContext.current
    // rememberUpdatedState lets the running loop call the newest onBlocked without restarting the
    // effect when the lambda changes.
    val latestOnBlocked = rememberUpdatedState(onBlocked)

    // The loop restarts only when the context or interval changes, and is cancelled when the
    // composable leaves composition.
    LaunchedEffect(context, checkIntervalMillis) {
        while (isActive) {
            val decision = enforceMobileLicenseAccess(context)
            if (!decision.allowed) {
                // The session is wiped before the callback runs, and the effect then returns so
                // the block is handled once.
                clearOpticaLocalSession(context, decision.message)
                latestOnBlocked.value(decision.message)
                return@LaunchedEffect
            }

            // Intervals under five seconds are raised, so 1000 becomes 5000 while the default
            // 15000 is kept.
            delay(checkIntervalMillis.coerceAtLeast(5_000L))
        }
    }
}

fun clearOpticaLocalSession(context: Context, reason: String = "") {
    // A failure in OfflineSessionManager is logged and does not stop the preferences wipe below.
    try {
        OfflineSessionManager.clearOfflineAccess(context)
    } catch (e: Exception) {
        Log.e(MOBILE_GUARD_TAG, "No se pudo limpiar OfflineSessionManager", e)
    }

    // An editor applies clear before its puts whatever the call order, so the reason survives the
    // wipe; it is blank when none is given.
    context.getSharedPreferences(SESSION_PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .clear()
        .putString(KEY_LAST_BLOCK_REASON, reason)
        .apply()
}

/**
 * Logout: ends the local session, so that the next start does not restore it. Only the remembered
 * email stays, for the login form, when "Recordar acceso" was on.
 */
fun cerrarSesionLocal(context: Context) {
    // Unlike clearOpticaLocalSession, no block reason is written and an exception from
    // OfflineSessionManager is not caught here.
    OfflineSessionManager.clearOfflineAccess(context)
    val session = context.getSharedPreferences(SESSION_PREFS_NAME, Context.MODE_PRIVATE)
    // rememberMe and email are read before the wipe and put back in the same edit, which clears
    // first; email is blanked unless rememberMe was true.
    val rememberMe = session.getBoolean("rememberMe", false)
    val email = session.getString("email", "").orEmpty()
    session.edit()
        .clear()
        .putBoolean("rememberMe", rememberMe)
        .putString("email", if (rememberMe) email else "")
        .apply()
}

/**
 * Gate for an action while the cached mobile licence no longer allows it: shows the reason, keeps it
 * as the last block reason and returns true (the action must not run).
 */
fun Context.blockIfMobileLicenseExpired(): Boolean {
    // When the cached check allows access this returns false, having only normalized the cache.
    val message = getMobileLicenseCachedBlockingMessage(this) ?: return false
    saveMobileLicenseBlockReason(this, message)
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    return true
}

/**
 * Both this function and the extension compile to a static method taking a Context, so the JVM
 * name keeps their signatures apart.
 */
@JvmName("blockIfMobileLicenseExpiredFor")
fun blockIfMobileLicenseExpired(context: Context): Boolean = context.blockIfMobileLicenseExpired()

fun restartMainActivityAtLogin(context: Context) {
    // NEW_TASK with CLEAR_TASK removes every activity in the task and starts MainActivity as its
    // only one; NEW_TASK also lets a non-activity context start it.
    val intent = Intent(context, MainActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
    context.startActivity(intent)
}

/**
 * Same key order as normalizeMobileLicenseCache, but the result is trimmed.
 */
private fun readCachedMobileExpiryRaw(context: Context): String {
    val session = context.getSharedPreferences(SESSION_PREFS_NAME, Context.MODE_PRIVATE)

    return session.getString(KEY_EXPIRY_CANONICAL, "")
        .orEmpty()
        .ifBlank { session.getString(KEY_EXPIRY_SERVER_NAME, "") ?: "" }
        .ifBlank { session.getString(KEY_EXPIRY_CACHE, "") ?: "" }
        .trim()
}

private fun saveMobileLicenseBlockReason(context: Context, reason: String) {
    context.getSharedPreferences(SESSION_PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_LAST_BLOCK_REASON, reason)
        .apply()
}

private fun parseMobileLicenseDate(raw: String): LocalDate? {
    val clean = raw.trim()
    if (clean.isBlank()) return null

    return try {
        // Only the first ten characters are parsed as ISO yyyy-MM-dd, so a trailing time part is
        // ignored; any other shape throws, is logged and yields null.
        LocalDate.parse(clean.take(10), DateTimeFormatter.ISO_LOCAL_DATE)
    } catch (e: Exception) {
        Log.e(MOBILE_GUARD_TAG, "Fecha móvil inválida: $raw", e)
        null
    }
}

private fun formatMobileLicenseDate(date: LocalDate): String {
    // Day-first numeric pattern, so the locale does not change the digits shown.
    return date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale("es", "CL")))
}

private fun hasValidatedInternetForMobileGuard(context: Context): Boolean {
    return try {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing active network or capabilities object counts as offline, as does any exception
        // below.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } catch (e: Exception) {
        Log.e(MOBILE_GUARD_TAG, "No se pudo verificar internet", e)
        false
    }
}
