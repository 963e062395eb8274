/*
 * Hosts the app's single activity together with its login and device-licensing flow against a
 * PocketBase backend. MainActivity picks a start screen from stored data and then routes between
 * string-keyed screens inside one Compose tree. Whenever the screen changes to anything other than
 * login, it re-checks the license on the server, and it wipes the DrateTecSession preferences if
 * the server rejects it. Login tries the users collection first and then app_staff. It validates
 * or creates a license_activations row for this device's ANDROID_ID and only then writes the
 * session. saveSession, verifyLicenseOnServerSilently and isStoredMobileLicenseStillValid share
 * DrateTecSession key names, so those names must stay in step.
 */
package com.dratetec

import android.Manifest
import android.graphics.Color as AndroidColor
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import kotlinx.coroutines.launch
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Single activity that owns the notification permission request and builds the whole UI in
 * onCreate, with navigation held as a remembered string key instead of a back stack.
 */
class MainActivity : ComponentActivity() {
    /**
     * Registered as a property initializer, so the launcher exists before the activity reaches
     * STARTED, as the Activity Result API requires. Launching it later from onCreate is therefore
     * allowed.
     */
    private val requestNotificationPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // Repeats the channel creation already attempted in onCreate, now that permission is
            // known to be granted.
            OpticaSyncNotifier.createChannel(this)
            Log.d("OPTICA_NOTIF", "Permiso de notificaciones concedido.")
        } else {
            // Denial is only logged; nothing else in this file depends on the permission result.
            Log.d("OPTICA_NOTIF", "Permiso de notificaciones denegado. La sincronización sigue funcionando sin notificación visible.")
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Revisión de actualizaciones en segundo plano.
        AppUpdater.start(this)

        // Canal para notificaciones de sincronización.
        OpticaSyncNotifier.createChannel(this)

        // Android 13+ requiere permiso para mostrar notificaciones visibles.
        // Si el usuario lo deniega, la app sigue funcionando pero no se mostrará la notificación del sistema.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Launched on every onCreate on Android 13 and later, so the callback above runs again
            // after each recreation such as rotation. If permission was already granted, the
            // system reports it without showing a dialog.
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Content draws behind the system bars from here on, so screens must add their own inset
        // padding, as the login screen does with statusBarsPadding and navigationBarsPadding.
        enableEdgeToEdge()
        // Resolved once per onCreate and outside composition, so preferences are not re-read on
        // recomposition. Its screen and message only seed the remembered state below.
        val startup = resolveStartupScreen(this)
        setContent {
            val darkTheme = isSystemInDarkTheme()
            // Written on every composition so that screens reading OpticaThemeRuntime.dark, such
            // as the login screen, pick colours matching the current system theme.
            OpticaThemeRuntime.dark = darkTheme
            // SideEffect runs after each successful composition, so the bar colours and icon
            // contrast are reapplied whenever the theme flips.
            SideEffect {
                window.statusBarColor = AndroidColor.TRANSPARENT
                window.navigationBarColor = AndroidColor.TRANSPARENT
                val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                // Light bar appearance means dark icons, used only with the light theme so the
                // icons stay readable on either background.
                insetsController.isAppearanceLightStatusBars = !darkTheme
                insetsController.isAppearanceLightNavigationBars = !darkTheme
            }
            OpticaAdaptiveTheme(darkTheme) {
            // remember keeps the key across recompositions but not across activity recreation.
            // After recreation, onCreate resolves the startup screen again.
            var currentScreen by remember { mutableStateOf(startup.screen) }
            // Carries the startup expiry text into the login screen and is replaced when the
            // server check revokes access.
            var loginMessage by remember { mutableStateOf(startup.expiredMessage) }
            val context = LocalContext.current
            // This scope belongs to the composition, not to the LaunchedEffect below, which
            // matters for cancellation there.
            val scope = rememberCoroutineScope()

            // Fuera del login, verifica la licencia en el servidor y cierra la sesión si fue revocada.
            LaunchedEffect(currentScreen) {
                // The effect is keyed on currentScreen, so it restarts on every navigation, and
                // each move to a non-login screen triggers one server check.
                if (currentScreen != "login") {
                    // Because the check runs in the composition scope rather than the effect's
                    // own, navigating again does not cancel a check already in flight. Several
                    // checks can overlap when the user moves quickly between screens.
                    scope.launch {
                        // Returns true when offline or when the server cannot be read, so only an
                        // explicit server answer logs the user out.
                        val serverApproved = verifyLicenseOnServerSilently(context)
                        if (!serverApproved) {
                            // Both the offline grant and the whole DrateTecSession preferences
                            // file are wiped before returning to login.
                            OfflineSessionManager.clearOfflineAccess(context)
                            // apply writes asynchronously; the state changes below take effect
                            // immediately, before the cleared file is necessarily on disk.
                            context.getSharedPreferences("DrateTecSession", android.content.Context.MODE_PRIVATE)
                                .edit()
                                .clear()
                                .apply()
                            // Set before currentScreen changes, so the login screen, which reads
                            // initialError only when it enters composition, shows this text.
                            loginMessage = "El acceso para este dispositivo ha sido revocado o la licencia expiró. Por favor, contacta a soporte o renueva tu plan."
                            currentScreen = "login"
                        }
                    }
                }
            }

            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Any key not listed, including one passed through onNavigate, falls back to the
                // dashboard.
                when (currentScreen) {
                    "login" -> DrateTecLoginScreen(
                        initialError = loginMessage,
                        onLoginSuccess = {
                        loginMessage = ""
                        currentScreen = "sucursales"
                    })
                    "sucursales" -> SucursalesScreen(
                        onBack = { currentScreen = "login" },
                        onBranchSelected = { _ -> currentScreen = "dashboard" }
                    )
                    "pacientes" -> PacienteFlow(
                        onBackFromPacientes = { currentScreen = "dashboard" }
                    )
                    "dashboard" -> DashboardScreen(
                        onNavigate = { screen -> currentScreen = screen }
                    )
                    "citas" -> CitasScreen(
                        onBack = { currentScreen = "dashboard" }
                    )
                    "finanzas" -> FinanzasScreen(
                        onBack = { currentScreen = "dashboard" }
                    )
                    "inventario" -> InventarioScreen(
                        onBack = { currentScreen = "dashboard" }
                    )
                    "usuarios" -> GestionUsuariosScreen(
                        onBack = { currentScreen = "dashboard" }
                    )
                    "herramientas" -> CartillaHerramientasScreen(
                        onBack = { currentScreen = "dashboard" }
                    )
                    "configuracion" -> ConfiguracionOpticaScreen(
                        onBack = { currentScreen = "dashboard" }
                    )
                    "actualizaciones" -> ActualizacionesAppScreen(
                        onBack = { currentScreen = "dashboard" }
                    )
                    else -> DashboardScreen(
                        onNavigate = { screen -> currentScreen = screen }
                    )
                }
            }
            }
        }
    }
}


/**
 * A getter rather than a stored value, so a changed ServerSettings.backendUrl takes effect on the
 * next request without restarting.
 */
private val POCKETBASE_BASE_URL get() = ServerSettings.backendUrl

/**
 * One shared OkHttpClient for every request in this file. Calls on it use execute, which blocks
 * the calling thread.
 */
val client = OkHttpClient()

/**
 * Picks the first screen from local data only, with no network access. Without a restorable
 * session it goes to login with no message. With one, it goes to branch selection only if the
 * cached mobile license is still valid, and otherwise to login with a message built from the same
 * cached expiry.
 */
private fun resolveStartupScreen(context: Context): StartupState {
    val hasValidSession = OfflineSessionManager.restoreStoredSessionIfValid(context)
    if (!hasValidSession) {
        return StartupState("login")
    }

    // Con sesión guardada, se entra directo solo si la licencia móvil almacenada sigue vigente.
    return if (isStoredMobileLicenseStillValid(context)) {
        StartupState("sucursales")
    } else {
        StartupState("login", storedMobileLicenseErrorMessage(context))
    }
}

fun hasUsableInternet(context: Context): Boolean {
    return try {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, both count as offline.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        // VALIDATED is set only after the system confirms real internet access, so a network
        // behind a captive portal or without upstream returns false even though it has INTERNET.
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } catch (e: Exception) {
        // Any failure, for example a SecurityException when network state cannot be read, is
        // treated as no internet.
        Log.e("NETWORK_CHECK", "No se pudo verificar internet", e)
        false
    }
}

/**
 * Classifies an error text as a connectivity problem by case-insensitive substring search over
 * Spanish and Java/OkHttp wording. For example, authWithPassword's fallback Error de red
 * lowercases to a match, and so does its "Error 500: sin respuesta". Any text mentioning network
 * or internet also matches, including storedMobileLicenseErrorMessage's text.
 */
fun isNetworkFailureMessage(message: String): Boolean {
    // Locale.ROOT keeps lowercasing independent of the device language.
    val normalized = message.lowercase(Locale.ROOT)
    return normalized.contains("error de red") ||
        normalized.contains("failed to connect") ||
        normalized.contains("timeout") ||
        normalized.contains("timed out") ||
        normalized.contains("unable to resolve") ||
        normalized.contains("no route") ||
        normalized.contains("connection reset") ||
        normalized.contains("connection refused") ||
        normalized.contains("sin respuesta") ||
        normalized.contains("network") ||
        normalized.contains("internet")
}

/**
 * A missing or non-object record becomes an empty object, so the safeString calls on it return
 * empty strings instead of throwing.
 */
private fun JSONObject.recordObject(): JSONObject = optJSONObject("record") ?: JSONObject()

/**
 * The empty fallback avoids exceptions for missing keys; trimming strips surrounding whitespace
 * from server values.
 */
private fun JSONObject.safeString(key: String): String =
    optString(key, "").trim()

/**
 * Reads a numeric field whatever JSON type it arrived as and floors the result at 1, default
 * included. For example, 3.9 gives 3, the string "0" gives 0 and then 1, and "abc" gives the
 * default.
 */
private fun JSONObject.safeInt(key: String, default: Int = 1): Int {
    return when (val value = opt(key)) {
        is Int -> value
        is Long -> value.toInt()
        is Double -> value.toInt()
        is String -> value.toIntOrNull() ?: default
        else -> default
    }.coerceAtLeast(1)
}

/**
 * Verificación silenciosa de la licencia móvil con PocketBase.
 * Si el dispositivo fue eliminado del servidor o su licencia venció, devuelve false.
 * Sin internet, o si el servidor no responde, devuelve true para continuar offline
 * con la última sesión válida.
 */
suspend fun verifyLicenseOnServerSilently(context: Context): Boolean = withContext(Dispatchers.IO) {
    // Checked before anything else, so an offline device is approved even without a saved token.
    if (!hasUsableInternet(context)) return@withContext true

    val prefs = context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE)
    val token = prefs.getString("pb_token", "").orEmpty()
    // A blank token is reported as a rejection, which makes MainActivity wipe the preferences and
    // return to login.
    if (token.isBlank()) return@withContext false

    // A null ANDROID_ID is a rejection here, whereas validateDeviceActivation substitutes a fixed
    // placeholder.
    val hardwareId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        ?: return@withContext false
    // Dates are compared in the device's time zone, the same zone used when parsing the server
    // expiry.
    val today = LocalDate.now(ZoneId.systemDefault())

    val fetch = fetchActivationByHardwareId(hardwareId, token)
    // A failed read (HTTP error, missing body or exception) approves, matching the offline rule;
    // only a successful read can reject.
    if (!fetch.success) return@withContext true

    if (fetch.record != null) {
        // A missing plan_type counts as annual; lowercasing lets Permanente and permanente compare
        // equal.
        val planTypeMovil = fetch.record
            .optString("plan_type", "anual")
            .lowercase(Locale.ROOT)
        val expiryMovil = fetch.record.optString("expiry_date_movil", "").trim()

        // Refreshes the cached type and blanks the cached expiry, which
        // isStoredMobileLicenseStillValid treats as valid at the next launch.
        if (planTypeMovil == "permanente") {
            prefs.edit()
                .putString("device_movil_type", "permanente")
                .putString("mobile_expiry_date", "")
                .apply()
            return@withContext true
        }

        // The expiry day itself still counts: if the parsed date is today, isEqual passes and the
        // device stays approved.
        val expiryDate = parsePocketBaseDateToLocalDate(expiryMovil)
        if (expiryDate != null && (today.isBefore(expiryDate) || today.isEqual(expiryDate))) {
            // Caches the server's expiry, so the next offline startup judges against the latest
            // date.
            prefs.edit()
                .putString("device_movil_type", "anual")
                .putString("mobile_expiry_date", expiryMovil)
                .apply()
            return@withContext true
        }

        // Reached when the expiry is in the past, unparsable or empty on a non-permanent plan.
        Log.e("LICENSE_GUARD", "La licencia móvil expiró en el servidor.")
        return@withContext false
    }

    // A successful read with no matching row means the activation row for this device no longer
    // exists on the server.
    if (fetch.success && fetch.record == null) {
        Log.e("LICENSE_GUARD", "Dispositivo eliminado del servidor.")
        return@withContext false
    }

    true
}

/**
 * Keeps only the success flag and drops the result's message and session fields.
 */
suspend fun loginPocketBase(email: String, pass: String, context: Context): Boolean {
    return loginPocketBaseDetailed(email = email, pass = pass, context = context).success
}

/**
 * Switches to the IO dispatcher because authWithPassword and the activation calls block on network
 * I/O.
 */
suspend fun loginPocketBaseDetailed(email: String, pass: String, context: Context): LoginResult = withContext(Dispatchers.IO) {
    val cleanEmail = email.trim()
    // Only the email is trimmed and the password is sent as typed. A blank value in either field
    // returns before any request is made.
    if (cleanEmail.isBlank() || pass.isBlank()) {
        return@withContext LoginResult(success = false, message = "Ingrese correo y contraseña.")
    }

    // 1) Intentar cuenta administrador en PocketBase: users
    val adminResult = authWithPassword(collection = "users", email = cleanEmail, pass = pass)
    // A users account that authenticates but fails device activation returns that failure
    // directly, and app_staff is never tried with the same credentials.
    if (adminResult.success) {
        val activated = validateDeviceActivation(adminResult, context)
        if (!activated.success) return@withContext activated
        // The session is written only after activation succeeds, so a rejected device leaves the
        // previous preferences untouched.
        saveSession(context, activated)
        return@withContext activated
    }

    // 2) Si falla en users, intentar usuario de sucursal: app_staff
    val staffResult = authWithPassword(collection = "app_staff", email = cleanEmail, pass = pass)
    // Same activation-then-save path as for administrators, now with branch staff fields such as
    // role and sucursal_id.
    if (staffResult.success) {
        val activated = validateDeviceActivation(staffResult, context)
        if (!activated.success) return@withContext activated
        saveSession(context, activated)
        return@withContext activated
    }

    // Both attempts' failure texts, HTTP codes included, go to the log, and the user sees one
    // message whichever way each attempt failed.
    Log.e(
        "POCKETBASE",
        "Login fallido users/app_staff: ${adminResult.message} | ${staffResult.message}"
    )
    LoginResult(success = false, message = "Correo o contraseña incorrectos.")
}

/**
 * Posts identity and password as JSON to the collection's auth-with-password endpoint and maps
 * token and record onto a LoginResult. It blocks, so it must run off the main thread. Every
 * failure, including exceptions, comes back as success=false with a message instead of being
 * thrown.
 */
private fun authWithPassword(collection: String, email: String, pass: String): LoginResult {
    return try {
        val jsonBody = JSONObject().apply {
            put("identity", email)
            put("password", pass)
        }

        val body = jsonBody.toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url("$POCKETBASE_BASE_URL/api/collections/$collection/auth-with-password")
            .post(body)
            .build()

        // use closes the response on every path. The return statements inside this inline lambda
        // exit authWithPassword itself.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()

            // A non-2xx status keeps the raw body in the message. For example, a 400 becomes Error
            // 400 followed by the server's JSON text.
            if (!response.isSuccessful || responseBody == null) {
                return LoginResult(
                    success = false,
                    message = "Error ${response.code}: ${responseBody ?: "sin respuesta"}"
                )
            }

            // A body that is not JSON makes JSONObject throw, and the catch below turns that into
            // a failed result carrying the parser's message.
            val json = JSONObject(responseBody)
            val token = json.optString("token", "")
            val record = json.recordObject()

            // A 2xx response without a token is still a failed login.
            if (token.isBlank()) {
                return LoginResult(success = false, message = "PocketBase no devolvió token.")
            }

            if (collection == "users") {
                // The users collection maps to Administrador, with max_devices from the record and
                // no branch. The display name falls back from client_name to username to the typed
                // email.
                LoginResult(
                    success = true,
                    token = token,
                    collection = "users",
                    userId = record.safeString("id"),
                    email = record.safeString("email").ifBlank { email },
                    displayName = record.safeString("client_name")
                        .ifBlank { record.safeString("username") }
                        .ifBlank { email },
                    licenseKey = record.safeString("license_key"),
                    maxDevices = record.safeInt("max_devices", 1),
                    role = "Administrador",
                    sucursalId = ""
                )
            } else {
                // The app_staff collection takes role and sucursal_id from the record, with role
                // defaulting to Vendedor and maxDevices fixed at 1.
                LoginResult(
                    success = true,
                    token = token,
                    collection = "app_staff",
                    userId = record.safeString("id"),
                    email = record.safeString("email").ifBlank { email },
                    displayName = record.safeString("staff_name").ifBlank { email },
                    licenseKey = record.safeString("license_key"),
                    maxDevices = 1,
                    role = record.safeString("role").ifBlank { "Vendedor" },
                    sucursalId = record.safeString("sucursal_id")
                )
            }
        }
    } catch (e: Exception) {
        Log.e("POCKETBASE", "Error autenticando en $collection: ${e.message}", e)
        // The exception message becomes the result message, falling back to Error de red when the
        // exception has none.
        LoginResult(success = false, message = e.message ?: "Error de red")
    }
}

/**
 * Decides whether this device may use the account. It accepts permanent plans and unexpired annual
 * ones, and registers a new 365-day annual row when none exists for this ANDROID_ID. Every return
 * is a copy of the incoming result, so token and account fields pass through and only success,
 * message and the mobile license fields change.
 */
private fun validateDeviceActivation(result: LoginResult, context: Context): LoginResult {
    val licenseKey = result.licenseKey.trim()

    // Without a license key no activation row can be linked to the account, so login fails before
    // any network call.
    if (licenseKey.isBlank()) {
        return result.copy(
            success = false,
            message = "La cuenta no tiene license_key asignada. No se puede validar el dispositivo móvil."
        )
    }

    // A null ANDROID_ID becomes the literal placeholder, which is then used both for the lookup
    // and for any new row.
    val hardwareId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        ?: "UNKNOWN_ID"
    val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
    val today = LocalDate.now(ZoneId.systemDefault())

    // Uses the token just issued by authWithPassword, since no session has been saved yet.
    val fetch = fetchActivationByHardwareId(hardwareId, result.token)
    // Unlike the silent check, a failed read here blocks login and shows the fetch message.
    if (!fetch.success) {
        return result.copy(success = false, message = fetch.message)
    }

    if (fetch.record != null) {
        val planTypeMovil = fetch.record.optString("plan_type", "anual").lowercase(Locale.ROOT)
        val expiryMovil = fetch.record.optString("expiry_date_movil", "").trim()
        val activatedAt = fetch.record.optString("activated_at", "")

        // durationMovil 0 and an empty expiry are what saveSession stores for permanent plans, and
        // an empty expiry counts as valid at the next startup.
        if (planTypeMovil == "permanente") {
            return result.copy(
                deviceMovilType = "permanente",
                durationMovil = 0,
                mobileActivatedAt = activatedAt,
                mobileExpiryDate = ""
            )
        }

        val expiryDate = parsePocketBaseDateToLocalDate(expiryMovil)
        // An expiry of yesterday is after-today false and fails, while one of today passes. An
        // unparsable expiry fails as well, and its message shows today's date in place of the
        // unknown one.
        if (expiryDate == null || today.isAfter(expiryDate)) {
            return result.copy(
                success = false,
                message = "Licencia móvil vencida. Venció el ${formatLocalDateForMessage(expiryDate ?: today)}. Por favor renueve su suscripción para usar el sistema."
            )
        }

        // The value 365 is a fixed label for annual plans and is not computed from the stored
        // dates.
        return result.copy(
            deviceMovilType = "anual",
            durationMovil = 365,
            mobileActivatedAt = activatedAt,
            mobileExpiryDate = expiryMovil
        )
    }

    // Dispositivo sin registro: se activa con plan anual de 365 días.
    val expiryDate = today.plusDays(365)
    // Both dates are stored as the UTC instant of local midnight, and
    // parsePocketBaseDateToLocalDate turns them back into the same local dates.
    val expiryDateStr = pocketBaseDateTimeFromLocalDate(expiryDate)
    val activatedAtStr = pocketBaseDateTimeFromLocalDate(today)

    // The new row links this device to the account's license key, and its expiry is today plus 365
    // days.
    val postData = JSONObject().apply {
        put("license_key", licenseKey)
        put("hardware_id", hardwareId)
        put("device_name", deviceName)
        put("platform", "Android")
        put("plan_type", "anual")
        put("expiry_date_movil", expiryDateStr)
        put("activated_at", activatedAtStr)
    }

    // If creation fails, login fails too; nothing is cached, so the next attempt looks up again
    // and retries the creation.
    val patch = createActivationRecord(result.token, postData)
    return if (patch.success) {
        result.copy(
            deviceMovilType = "anual",
            durationMovil = 365,
            mobileActivatedAt = activatedAtStr,
            mobileExpiryDate = expiryDateStr
        )
    } else {
        result.copy(
            success = false,
            message = "Error al registrar dispositivo móvil en el servidor: ${patch.message}"
        )
    }
}

/**
 * Looks up at most one license_activations row whose hardware_id equals the given id.
 * success=false means the state is unknown because of an HTTP error, missing body or exception.
 * success=true with a null record means the server answered and no row matched.
 */
private fun fetchActivationByHardwareId(hardwareId: String, token: String): LicenseFetchResult {
    return try {
        // Single quotes are backslash-escaped because the id sits inside a quoted filter value,
        // and the whole filter is then URL-encoded as a query parameter.
        val safeHardwareId = hardwareId.replace("'", "\\'")
        val filter = "(hardware_id='$safeHardwareId')"

        // perPage=1 limits the page to one item, so if several rows share the id, only the first
        // one returned is used.
        val url =
            "$POCKETBASE_BASE_URL/api/collections/license_activations/records?filter=${URLEncoder.encode(filter, "UTF-8")}&perPage=1"

        val requestBuilder = Request.Builder().url(url).get()
        // The bearer header is added only for a non-blank token; a blank token sends the request
        // unauthenticated.
        if (token.isNotBlank()) {
            requestBuilder.addHeader("Authorization", "Bearer $token")
        }

        client.newCall(requestBuilder.build()).execute().use { response ->
            val responseText = response.body?.string()

            if (!response.isSuccessful || responseText == null) {
                Log.e("LICENSE_MOBILE", "No se pudo leer license_activations: ${response.code}")
                return LicenseFetchResult(
                    success = false,
                    message = "No se pudo leer el estado del dispositivo. Error del servidor."
                )
            }

            val json = JSONObject(responseText)
            val items = json.optJSONArray("items")
            // A missing items array is treated the same as an empty one: a successful read with no
            // row.
            if (items == null || items.length() == 0) {
                return LicenseFetchResult(success = true, record = null)
            }

            LicenseFetchResult(success = true, record = items.optJSONObject(0))
        }
    } catch (e: Exception) {
        Log.e("LICENSE_MOBILE", "Error leyendo activación de hardware: ${e.message}", e)
        LicenseFetchResult(
            success = false,
            message = e.message ?: "Error de red al validar dispositivo móvil."
        )
    }
}

/**
 * Posts the prepared JSON as a new license_activations record. Only the HTTP status is checked,
 * and the body is read just for the log line.
 */
private fun createActivationRecord(token: String, postData: JSONObject): PatchResult {
    return try {
        val body = postData.toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())

        val requestBuilder = Request.Builder()
            .url("$POCKETBASE_BASE_URL/api/collections/license_activations/records")
            .post(body)
        if (token.isNotBlank()) {
            requestBuilder.addHeader("Authorization", "Bearer $token")
        }

        client.newCall(requestBuilder.build()).execute().use { response ->
            val responseText = response.body?.string()

            if (!response.isSuccessful) {
                Log.e("LICENSE_MOBILE", "Error creando activación: ${response.code} - $responseText")
                // The user-facing text is fixed, while the status code and server body go only to
                // the log.
                return PatchResult(
                    success = false,
                    message = "PocketBase denegó el registro. Asegúrese de que la colección posea permisos adecuados."
                )
            }

            PatchResult(success = true)
        }
    } catch (e: Exception) {
        Log.e("LICENSE_MOBILE", "Error registrando activación de hardware: ${e.message}", e)
        PatchResult(success = false, message = e.message ?: "Error de red al crear activación.")
    }
}

/**
 * Accepts PocketBase datetime text in two shapes and returns null for blank or unparsable input,
 * which callers treat as expired or unknown.
 */
private fun parsePocketBaseDateToLocalDate(value: String): LocalDate? {
    val cleanValue = value.trim()
    if (cleanValue.isBlank()) return null

    return try {
        // A value with a space between date and time and a trailing Z becomes an ISO instant that
        // Instant.parse accepts. It is then shifted into the device zone, so near midnight the
        // local date can differ from the UTC date.
        val instantLikeValue = cleanValue.replace(" ", "T")
        Instant.parse(instantLikeValue)
            .atZone(ZoneId.systemDefault())
            .toLocalDate()
    } catch (e: Exception) {
        try {
            // The fallback reads the first ten characters as yyyy-MM-dd and ignores time and zone,
            // so the calendar date is taken exactly as written.
            LocalDate.parse(cleanValue.take(10))
        } catch (e2: Exception) {
            null
        }
    }
}

/**
 * Local midnight is converted to a UTC instant string. At UTC-5 it becomes 05:00Z on the same day,
 * and at UTC+2 it becomes 22:00Z on the previous day; parsing back in the same zone restores the
 * original date.
 */
private fun pocketBaseDateTimeFromLocalDate(date: LocalDate): String {
    return date.atStartOfDay(ZoneId.systemDefault())
        .toInstant()
        .toString()
}

private fun formatLocalDateForMessage(date: LocalDate): String {
    // Day and month are zero-padded to two digits, so day 5 of month 3 renders as 05/03 followed
    // by the four-digit year.
    return "${date.dayOfMonth.toString().padStart(2, '0')}/${date.monthValue.toString().padStart(2, '0')}/${date.year}"
}

/**
 * Judges the cached license from preferences alone and is used at startup before any network
 * check.
 */
fun isStoredMobileLicenseStillValid(context: Context): Boolean {
    val prefs = context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE)
    val type = prefs.getString("device_movil_type", "").orEmpty().lowercase(Locale.ROOT)
    val expiry = prefs.getString("mobile_expiry_date", "").orEmpty()

    if (type == "permanente") return true
    // A blank expiry counts as valid. saveSession writes a blank expiry for permanent plans, and
    // the key also reads blank when it was never written.
    if (expiry.isBlank()) return true

    // Stored text that cannot be parsed counts as expired.
    val expiryDate = parsePocketBaseDateToLocalDate(expiry) ?: return false
    // Valid through the whole expiry day: the check fails only once today is strictly after the
    // expiry date.
    return !expiryDate.isBefore(LocalDate.now(ZoneId.systemDefault()))
}

fun storedMobileLicenseErrorMessage(context: Context): String {
    val prefs = context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE)
    val expiry = prefs.getString("mobile_expiry_date", "").orEmpty()
    // The message names the date only when the cached expiry parses; otherwise it gives a generic
    // not-valid text.
    val expiryDate = parsePocketBaseDateToLocalDate(expiry)
    return if (expiryDate != null) {
        "La licencia móvil anual venció el ${formatLocalDateForMessage(expiryDate)}. Conecte internet y renueve la licencia."
    } else {
        "La licencia móvil no está vigente. Conecte internet para validar el acceso."
    }
}

/**
 * Writes the login result under the keys this file reads back: pb_token for the silent server
 * check, device_movil_type and mobile_expiry_date for startup, and email to prefill the login
 * form. apply writes asynchronously, so the in-memory values are visible immediately but reach
 * disk later.
 */
private fun saveSession(context: Context, result: LoginResult) {
    context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE)
        .edit()
        .putString("pb_token", result.token)
        .putString("auth_collection", result.collection)
        .putString("session_user_id", result.userId)
        .putString("session_email", result.email)
        .putString("email", result.email)
        .putString("session_name", result.displayName)
        .putString("session_license_key", result.licenseKey)
        .putInt("session_max_devices", result.maxDevices)
        .putString("session_role", result.role)
        .putString("session_staff_sucursal_id", result.sucursalId)
        .putString("device_movil_type", result.deviceMovilType)
        .putInt("duration_movil", result.durationMovil)
        .putString("mobile_activated_at", result.mobileActivatedAt)
        .putString("mobile_expiry_date", result.mobileExpiryDate)
        // Limpiamos la selección activa de la sesión anterior.
        .remove("active_workspace_id")
        .remove("active_sucursal_id")
        .remove("active_license_key")
        .remove("active_client_name")
        .remove("active_sucursal_email")
        .apply()

    // Logs only the collection and branch id, not the token or the email.
    Log.d("POCKETBASE", "Login OK ${result.collection}. sucursal=${result.sucursalId}")
}

/**
 * The MutableState holders themselves, not just their values, are handed to performLogin, so that
 * function can change fields, loading and error from its coroutine.
 */
@Composable
fun DrateTecLoginScreen(
    initialError: String = "",
    onLoginSuccess: () -> Unit
) {
    val context = LocalContext.current
    // Remembered so the preferences object is fetched once while this screen stays in composition.
    val prefs = remember { context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE) }

    // The email field is prefilled from the email key, which saveSession sets on each successful
    // login.
    val emailState = remember { mutableStateOf(prefs.getString("email", "") ?: "") }
    val passwordState = remember { mutableStateOf(prefs.getString("password", "") ?: "") }
    val rememberMeState = remember { mutableStateOf(prefs.getBoolean("rememberMe", false)) }
    val loadingState = remember { mutableStateOf(false) }
    // initialError is read only when the screen enters composition, and later changes to the
    // argument are ignored while it stays on screen.
    val errorMessageState = remember { mutableStateOf(initialError) }
    var email by emailState
    var password by passwordState
    var rememberMe by rememberMeState
    var loading by loadingState
    var errorMessage by errorMessageState
    // El restablecimiento de clave aún no está disponible: solo muestra un aviso.
    val showRestoreDialogState = remember { mutableStateOf(false) }
    var showRestoreDialog by showRestoreDialogState
    val coroutineScope = rememberCoroutineScope()

    // Colours follow OpticaThemeRuntime.dark, which MainActivity sets on each composition before
    // this screen is drawn.
    val isDark = OpticaThemeRuntime.dark
    val bg = if (isDark) Color(0xFF18191A) else Color(0xFFF7F8FA)
    val fieldContainer = if (isDark) Color(0xFF242526) else Color(0xFFF1F2F6)
    val card = if (isDark) Color(0xFF242526) else Color(0xFFF1F3F6)
    val stroke = if (isDark) Color(0xFF3A3B3C) else Color(0xFFE1E4EA)
    val textPrimary = if (isDark) Color(0xFFE4E6EB) else Color(0xFF111827)
    val textSecondary = if (isDark) Color(0xFFB0B3B8) else Color(0xFF7A7F89)
    val textMuted = if (isDark) Color(0xFF9AA0A6) else Color(0xFF8E8E93)
    val blue = Color(0xFF0A84FF)
    val disabledSelector = if (isDark) Color(0xFF3A3B3C) else Color(0xFFE5E7EB)
    val dialogContainer = if (isDark) Color(0xFF242526) else Color.White

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
    ) {
        // Scrolling is applied before the inset and IME paddings, so the whole padded form scrolls
        // and the fields can be brought above the keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 28.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Spacer(modifier = Modifier.height(18.dp))

            Box(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier = Modifier
                        .size(104.dp)
                        .background(if (isDark) Color(0xFF202B3A) else Color(0xFFEAF4FF), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(id = R.mipmap.ic_launcher_round),
                        contentDescription = "Logo de la aplicación",
                        modifier = Modifier.size(82.dp)
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = card,
                shape = RoundedCornerShape(28.dp),
                tonalElevation = 0.dp,
                shadowElevation = if (isDark) 0.dp else 1.dp
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 22.dp)) {
                    Text(
                        text = "Cuenta de ÓpticaPro",
                        color = textPrimary,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 34.sp
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = "Inicia sesión con tu correo electrónico para acceder a tus sucursales, pacientes, fichas y herramientas de gestión.",
                        color = textSecondary,
                        fontSize = 20.sp,
                        lineHeight = 27.sp
                    )
                }
            }

            Spacer(modifier = Modifier.height(28.dp))

            // Editing either field clears the error, so a stale server message disappears as soon
            // as the user types.
            OutlinedTextField(
                value = email,
                onValueChange = { value ->
                    email = value
                    errorMessage = ""
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(22.dp),
                placeholder = { Text("Correo electrónico", color = textMuted) },
                leadingIcon = { Icon(Icons.Default.Email, contentDescription = "Email", tint = textMuted) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    focusedContainerColor = fieldContainer,
                    unfocusedContainerColor = fieldContainer,
                    cursorColor = blue,
                    focusedBorderColor = blue,
                    unfocusedBorderColor = stroke,
                    focusedPlaceholderColor = textMuted,
                    unfocusedPlaceholderColor = textMuted
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
            )

            Spacer(modifier = Modifier.height(14.dp))

            // PasswordVisualTransformation masks only what is drawn; passwordState still holds the
            // plain text.
            OutlinedTextField(
                value = password,
                onValueChange = { value ->
                    password = value
                    errorMessage = ""
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(22.dp),
                placeholder = { Text("Contraseña", color = textMuted) },
                leadingIcon = { Icon(Icons.Default.Lock, contentDescription = "Password", tint = textMuted) },
                visualTransformation = PasswordVisualTransformation(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    focusedContainerColor = fieldContainer,
                    unfocusedContainerColor = fieldContainer,
                    cursorColor = blue,
                    focusedBorderColor = blue,
                    unfocusedBorderColor = stroke,
                    focusedPlaceholderColor = textMuted,
                    unfocusedPlaceholderColor = textMuted
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )

            Spacer(modifier = Modifier.height(18.dp))

            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Toggling only changes local state; this screen does not save the flag itself,
                // and its state holder is passed to performLogin.
                Checkbox(
                    checked = rememberMe,
                    onCheckedChange = { rememberMe = it },
                    colors = CheckboxDefaults.colors(
                        checkedColor = blue,
                        uncheckedColor = textMuted,
                        checkmarkColor = Color.White
                    )
                )
                Text(
                    text = "Recordar acceso",
                    color = textSecondary,
                    fontSize = 15.sp,
                    modifier = Modifier.weight(1f)
                )
            }

            Spacer(modifier = Modifier.height(8.dp))
            // Tapping opens only the notice dialog below; no request is made.
            Text(
                text = "¿Has olvidado tu contraseña?",
                color = blue,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.fillMaxWidth().clickable { showRestoreDialog = true }.padding(vertical = 6.dp)
            )

            // The error box takes space only when there is a message, so the button moves down
            // while an error is shown.
            if (errorMessage.isNotEmpty()) {
                Spacer(modifier = Modifier.height(10.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (isDark) Color(0xFF3B1E22) else Color(0xFFFFF1F2), RoundedCornerShape(18.dp))
                        .padding(horizontal = 16.dp, vertical = 13.dp)
                ) {
                    Text(errorMessage, color = Color(0xFFDC2626), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
            }

            Spacer(modifier = Modifier.height(30.dp))

            Button(
                onClick = {
                    loading = true
                    errorMessage = ""
                    coroutineScope.launch {
                        // Receives onLoginSuccess unchanged along with the state holders, so this
                        // screen does not switch screens itself.
                        performLogin(
                            context, prefs, onLoginSuccess,
                            emailState, passwordState, loadingState, rememberMeState, errorMessageState
                        )
                    }
                },
                enabled = email.isNotBlank() && password.isNotBlank() && !loading,
                modifier = Modifier.fillMaxWidth().height(58.dp),
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(containerColor = blue, disabledContainerColor = disabledSelector)
            ) {
                // The spinner replaces the label while loading, and the button stays disabled for
                // that time.
                if (loading) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White, strokeWidth = 2.5.dp)
                } else {
                    Text(text = "Continuar", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (isDark) Color(0xFF2B2C2F) else Color(0xFFEDEEF2), RoundedCornerShape(28.dp))
                    .padding(horizontal = 18.dp, vertical = 17.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Acceso para administradores y personal de sucursal",
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp
                )
            }

            Spacer(modifier = Modifier.height(20.dp))
            Text(
                text = "La información de tu cuenta se usa para cargar tu licencia, sucursal activa y permisos del sistema. El acceso offline se mantiene disponible cuando ya existe una sesión válida.",
                color = textSecondary,
                fontSize = 12.sp,
                lineHeight = 16.sp
            )
            Spacer(modifier = Modifier.height(26.dp))
        }

        if (showRestoreDialog) {
            // The same HideRestoreDialog value, built from the dialog's state holder, serves both
            // outside dismissal and the confirm button.
            AlertDialog(
                onDismissRequest = HideRestoreDialog(showRestoreDialogState),
                confirmButton = {
                    TextButton(onClick = HideRestoreDialog(showRestoreDialogState)) {
                        EntendidoText(blue)
                    }
                },
                title = {
                    Text("Restablecer clave", color = textPrimary, fontWeight = FontWeight.Bold)
                },
                text = {
                    Text(
                        text = "Muy pronto estará activo. En una próxima versión podrás restablecer tu clave desde este botón.",
                        color = textSecondary,
                        lineHeight = 20.sp
                    )
                },
                shape = RoundedCornerShape(22.dp),
                containerColor = dialogContainer
            )
        }
    }
}
