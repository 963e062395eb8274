/*
 * Keeps a local copy of the last successful online login so the user can sign in, or resume a
 * session, without network for up to 30 days. saveOfflineAccess has to run first, after an online
 * login. It stores a PBKDF2 hash of email and password under a fresh salt, together with the
 * account fields, in one preference file, and records the time. tryOfflineLogin re-derives that
 * hash from the typed credentials. restoreStoredSessionIfValid skips the password check. When the
 * 30-day window still holds, both copy the stored account fields into the session preference file.
 * clearOfflineAccess wipes the stored copy.
 */
package com.dratetec

import android.content.Context
import android.util.Base64
import android.util.Log
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.ranges.coerceAtLeast

object OfflineSessionManager {

    // Tiempo real de vigencia del modo offline.
    // Cada inicio de sesión correcto con internet reinicia este contador.
    private const val MAX_OFFLINE_DAYS = 30L

    /**
     * Two preference files are used: OFFLINE_PREFS holds the saved copy of the account, and
     * SESSION_PREFS holds the fields of the active session, including the offline_mode flag.
     */
    private const val OFFLINE_PREFS = "DrateTecOfflineAuth"
    private const val SESSION_PREFS = "DrateTecSession"

    private const val KEY_ENABLED = "offline_enabled"
    private const val KEY_EMAIL = "offline_email"
    private const val KEY_PASSWORD_HASH = "offline_password_hash"
    private const val KEY_SALT = "offline_salt"
    private const val KEY_COLLECTION = "offline_collection"
    private const val KEY_USER_ID = "offline_user_id"
    private const val KEY_DISPLAY_NAME = "offline_display_name"
    private const val KEY_LICENSE_KEY = "offline_license_key"
    private const val KEY_MAX_DEVICES = "offline_max_devices"
    private const val KEY_ROLE = "offline_role"
    private const val KEY_SUCURSAL_ID = "offline_sucursal_id"
    private const val KEY_LAST_ONLINE_LOGIN = "offline_last_online_login"
    private const val KEY_LAST_OFFLINE_LOGIN = "offline_last_offline_login"

    /**
     * PBKDF2 settings: 120,000 rounds yielding 256 bits, which is 32 bytes, or 44 Base64
     * characters once stored.
     */
    private const val PBKDF2_ITERATIONS = 120000
    private const val HASH_BITS = 256

    /**
     * Nothing is stored when the login failed or the email or password is blank, so an earlier
     * offline copy stays as it was; each stored call draws a new salt, so the stored hash changes
     * even for the same password.
     */
    fun saveOfflineAccess(
        context: Context,
        email: String,
        password: String,
        result: LoginResult
    ) {
        val normalizedEmail = email.trim().lowercase()

        if (!result.success || normalizedEmail.isBlank() || password.isBlank()) {
            return
        }

        val salt = generateSalt()
        val passwordHash = hashPassword(normalizedEmail, password, salt)

        // Writes are asynchronous via apply(); maxDevices is clamped, so a 0 or negative value is
        // stored as 1.
        context.getSharedPreferences(OFFLINE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, true)
            .putString(KEY_EMAIL, normalizedEmail)
            .putString(KEY_PASSWORD_HASH, passwordHash)
            .putString(KEY_SALT, salt)
            .putString(KEY_COLLECTION, result.collection)
            .putString(KEY_USER_ID, result.userId)
            .putString(KEY_DISPLAY_NAME, result.displayName)
            .putString(KEY_LICENSE_KEY, result.licenseKey)
            .putInt(KEY_MAX_DEVICES, result.maxDevices.coerceAtLeast(1))
            .putString(KEY_ROLE, result.role)
            .putString(KEY_SUCURSAL_ID, result.sucursalId)
            .putLong(KEY_LAST_ONLINE_LOGIN, System.currentTimeMillis())
            .apply()

        // Clearing offline_mode makes isOfflineMode return false after any online login that
        // stored credentials.
        context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("offline_mode", false)
            .putLong("last_successful_online_login", System.currentTimeMillis())
            .apply()

        Log.d("OFFLINE_AUTH", "Acceso offline guardado por $MAX_OFFLINE_DAYS días para $normalizedEmail")
    }

    /**
     * Checks run in a fixed order: enabled, non-blank input, matching email, stored salt and hash
     * present, 30-day window, password hash, then license. The first failure returns its message
     * and writes nothing, so session prefs change only on full success.
     */
    fun tryOfflineLogin(
        context: Context,
        email: String,
        password: String
    ): OfflineLoginResult {
        val offlinePrefs = context.getSharedPreferences(OFFLINE_PREFS, Context.MODE_PRIVATE)
        val sessionPrefs = context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)

        val enabled = offlinePrefs.getBoolean(KEY_ENABLED, false)

        if (!enabled) {
            return OfflineLoginResult(
                false,
                "No hay acceso offline configurado. Primero inicia sesión con internet."
            )
        }

        val inputEmail = email.trim().lowercase()
        val savedEmail = offlinePrefs.getString(KEY_EMAIL, "").orEmpty()
        val salt = offlinePrefs.getString(KEY_SALT, "").orEmpty()
        val savedHash = offlinePrefs.getString(KEY_PASSWORD_HASH, "").orEmpty()

        if (inputEmail.isBlank() || password.isBlank()) {
            return OfflineLoginResult(false, "Ingrese correo y contraseña.")
        }

        // Only one account is held per device because every field has a single key, so any other
        // email stops here.
        if (inputEmail != savedEmail) {
            return OfflineLoginResult(
                false,
                "Este usuario no tiene acceso offline guardado en este dispositivo."
            )
        }

        // Guards against hashing with a missing salt or comparing with a missing hash, for example
        // after a partial write.
        if (salt.isBlank() || savedHash.isBlank()) {
            return OfflineLoginResult(
                false,
                "La configuración offline está incompleta. Inicia sesión con internet nuevamente."
            )
        }

        val lastOnlineLogin = offlinePrefs.getLong(KEY_LAST_ONLINE_LOGIN, 0L)
        // 30 days is 2,592,000,000 ms.
        val maxOfflineMillis = TimeUnit.DAYS.toMillis(MAX_OFFLINE_DAYS)

        // Example: saved at time T, an attempt at T plus 31 days gives a difference above
        // 2,592,000,000 ms and is rejected; a stored 0, meaning no online login was recorded, is
        // rejected as well.
        if (lastOnlineLogin <= 0L || System.currentTimeMillis() - lastOnlineLogin > maxOfflineMillis) {
            return OfflineLoginResult(
                false,
                "El acceso offline venció. Por seguridad dura máximo $MAX_OFFLINE_DAYS días. Conéctate a internet e inicia sesión nuevamente."
            )
        }

        // Rehashing with the stored salt and the normalized email gives the identical Base64
        // string only for the same password.
        val inputHash = hashPassword(inputEmail, password, salt)

        if (inputHash != savedHash) {
            return OfflineLoginResult(false, "Contraseña incorrecta para modo offline.")
        }

        val licenseKey = offlinePrefs.getString(KEY_LICENSE_KEY, "").orEmpty()

        if (licenseKey.isBlank()) {
            return OfflineLoginResult(
                false,
                "No hay licencia guardada para modo offline. Inicia sesión con internet nuevamente."
            )
        }

        // Copies the stored account into session keys with fallbacks: collection "users", role
        // "Administrador", name falls back to the email, device count at least 1.
        sessionPrefs.edit()
            .putBoolean("offline_mode", true)
            .putString("auth_collection", offlinePrefs.getString(KEY_COLLECTION, "users") ?: "users")
            .putString("session_user_id", offlinePrefs.getString(KEY_USER_ID, "") ?: "")
            .putString("session_email", savedEmail)
            .putString("email", savedEmail)
            .putString("session_name", offlinePrefs.getString(KEY_DISPLAY_NAME, savedEmail) ?: savedEmail)
            .putString("session_license_key", licenseKey)
            .putInt("session_max_devices", offlinePrefs.getInt(KEY_MAX_DEVICES, 1).coerceAtLeast(1))
            .putString("session_role", offlinePrefs.getString(KEY_ROLE, "Administrador") ?: "Administrador")
            .putString("session_staff_sucursal_id", offlinePrefs.getString(KEY_SUCURSAL_ID, "") ?: "")
            .putLong(KEY_LAST_OFFLINE_LOGIN, System.currentTimeMillis())
            .apply()

        return OfflineLoginResult(
            true,
            "Modo offline activado. Los cambios quedarán pendientes y se sincronizarán cuando vuelva internet."
        )
    }

    /**
     * Rebuilds the session from the stored copy without asking for a password, requiring only the
     * enabled flag, an email, a license and the 30-day window. Unlike tryOfflineLogin it does not
     * set offline_mode to true, and it marks trusted_session_restored instead.
     */
    fun restoreStoredSessionIfValid(context: Context): Boolean {
        val offlinePrefs = context.getSharedPreferences(OFFLINE_PREFS, Context.MODE_PRIVATE)
        val sessionPrefs = context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)

        if (!offlinePrefs.getBoolean(KEY_ENABLED, false)) {
            return false
        }

        val savedEmail = offlinePrefs.getString(KEY_EMAIL, "").orEmpty()
        val licenseKey = offlinePrefs.getString(KEY_LICENSE_KEY, "").orEmpty()
        val lastOnlineLogin = offlinePrefs.getLong(KEY_LAST_ONLINE_LOGIN, 0L)
        val maxOfflineMillis = TimeUnit.DAYS.toMillis(MAX_OFFLINE_DAYS)

        if (savedEmail.isBlank() || licenseKey.isBlank()) {
            return false
        }

        // On expiry the offline_mode flag is also reset, so isOfflineMode reports false
        // afterwards.
        if (lastOnlineLogin <= 0L || System.currentTimeMillis() - lastOnlineLogin > maxOfflineMillis) {
            sessionPrefs.edit().putBoolean("offline_mode", false).apply()
            return false
        }

        sessionPrefs.edit()
            .putString("auth_collection", offlinePrefs.getString(KEY_COLLECTION, "users") ?: "users")
            .putString("session_user_id", offlinePrefs.getString(KEY_USER_ID, "") ?: "")
            .putString("session_email", savedEmail)
            .putString("email", savedEmail)
            .putString("session_name", offlinePrefs.getString(KEY_DISPLAY_NAME, savedEmail) ?: savedEmail)
            .putString("session_license_key", licenseKey)
            .putInt("session_max_devices", offlinePrefs.getInt(KEY_MAX_DEVICES, 1).coerceAtLeast(1))
            .putString("session_role", offlinePrefs.getString(KEY_ROLE, "Administrador") ?: "Administrador")
            .putString("session_staff_sucursal_id", offlinePrefs.getString(KEY_SUCURSAL_ID, "") ?: "")
            .putBoolean("trusted_session_restored", true)
            .apply()

        return true
    }

    /**
     * Every offline key is removed, so tryOfflineLogin then reports that no offline access is
     * configured, and restoreStoredSessionIfValid returns false.
     */
    fun clearOfflineAccess(context: Context) {
        context.getSharedPreferences(OFFLINE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()

        context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("offline_mode", false)
            .apply()
    }

    /**
     * True only after a successful tryOfflineLogin, until saveOfflineAccess, clearOfflineAccess or
     * an expired restore writes false.
     */
    fun isOfflineMode(context: Context): Boolean {
        return context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)
            .getBoolean("offline_mode", false)
    }

    /**
     * 16 random bytes encode to 24 Base64 characters, decoded back to bytes in hashPassword.
     */
    private fun generateSalt(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Email, password and a fixed suffix are joined with "|" and used as the PBKDF2 password
     * input, so the same password under another email yields a different hash.
     */
    private fun hashPassword(email: String, password: String, saltBase64: String): String {
        val saltBytes = Base64.decode(saltBase64, Base64.NO_WRAP)

        val combined = "${email.lowercase()}|${password}|DrateTecOfflineLoginV1"
        val spec = PBEKeySpec(
            combined.toCharArray(),
            saltBytes,
            PBKDF2_ITERATIONS,
            HASH_BITS
        )

        // PBKDF2 with HMAC-SHA256 as provided by the standard JCA provider.
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val hash = factory.generateSecret(spec).encoded

        return Base64.encodeToString(hash, Base64.NO_WRAP)
    }
}
