package com.dratetec

import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlin.coroutines.ContinuationInterceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import pocketbase.PocketBaseServer

/**
 * A device creates the manifest's start-up provider (WorkManager's initializer) before the app
 * starts; Robolectric creates it when it is first asked for, so this asks before the activity starts.
 */
class StartupProvidersRule : ExternalResource() {
    override fun before() {
        ApplicationProvider.getApplicationContext<Context>().contentResolver
            .acquireContentProviderClient("com.dratetec.androidx-startup")?.close()
    }
}

/**
 * createComposeRule() hosts a screen in androidx's ComponentActivity, which only the test manifest
 * (an AAR's, not merged here) declares; this declares it before that rule starts it.
 */
class ComposeHostRule : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }
}

/** Starts the PocketBase replacement (stubs/pocketbase) and points the app's server settings at it. */
class BackendRule : ExternalResource() {
    lateinit var server: PocketBaseServer

    override fun before() {
        reviveComposeMainDispatcher()
        server = PocketBaseServer.start()
        System.setProperty("dratetec.backend.url", server.baseUrl())
        System.setProperty("dratetec.updates.url", server.baseUrl())
    }

    override fun after() = server.stop()
}

/**
 * Compose's main dispatcher is one per JVM: it posts one message to the main thread and posts no
 * other until that one has run. Robolectric drops what is still queued when a test ends, so a state
 * write just before that (from the test or from a background thread) leaves the dispatcher waiting
 * for good, and a later test's screen never goes idle. This runs what it holds and lets it post again.
 */
private fun reviveComposeMainDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
    AndroidUiDispatcher::class.java.getDeclaredMethod("performTrampolineDispatch")
        .apply { isAccessible = true }.invoke(dispatcher)
}

/** Gives the device's active network internet that Android has validated, or internet it has not. */
fun setValidatedInternet(validated: Boolean) {
    val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
}

/**
 * What a login and entering a branch write: the session with a token the replacement issued for
 * the admin, its mobile licence, and the branch's active_* keys (saveActiveSucursal). Returns the token.
 */
fun saveSessionInBranch(workspaceId: String, sucursalId: String): String {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val body = JSONObject().put("identity", "admin@dratetec.test").put("password", "Admin1234").toString()
    val request = Request.Builder().url("${ServerSettings.backendUrl}/api/collections/users/auth-with-password")
        .post(body.toRequestBody("application/json".toMediaType())).build()
    val token = OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()).getString("token") }
    context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE).edit()
        .putString("pb_token", token)
        .putString("device_movil_type", "anual")
        .putString("mobile_expiry_date", java.time.LocalDate.now().plusDays(30).toString())
        .apply()
    saveActiveSucursal(context, Sucursal(workspaceId, "Óptica Visión Clara", sucursalId, "admin@dratetec.test", 0, 0.0, "DRT-DEMO-2026-0001"))
    return token
}

/** The app_workspace record as the replacement holds it now. */
fun workspaceRecord(id: String, token: String): JSONObject {
    val request = Request.Builder().url("${ServerSettings.backendUrl}/api/collections/app_workspace/records/$id")
        .header("Authorization", "Bearer $token").build()
    return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
}

/** A request to the replacement's REST API; its JSON answer (empty for 204), or the error code thrown. */
fun BackendRule.api(method: String, path: String, body: JSONObject? = null, token: String = ""): JSONObject {
    val request = Request.Builder().url(server.baseUrl() + path)
        .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
    if (token.isNotEmpty()) request.header("Authorization", "Bearer $token")
    OkHttpClient().newCall(request.build()).execute().use { response ->
        val text = response.body?.string().orEmpty()
        check(response.isSuccessful) { "${response.code} $text" }
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }
}

fun BackendRule.login(collection: String, email: String, password: String): JSONObject =
    api("POST", "/api/collections/$collection/auth-with-password", JSONObject().put("identity", email).put("password", password))

/**
 * Begins behind the licence check: what a successful online login writes (the session with the
 * replacement's token, its mobile licence, the offline access), so that the app starts on "sucursales".
 */
fun BackendRule.saveSignedInSession(collection: String, email: String, password: String) {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val auth = login(collection, email, password)
    val record = auth.getJSONObject("record")
    val result = LoginResult(
        success = true, token = auth.getString("token"), collection = collection, userId = record.getString("id"),
        email = email, displayName = record.optString("client_name", record.optString("staff_name")),
        licenseKey = record.getString("license_key"), role = record.optString("role", "Administrador"),
        sucursalId = record.optString("sucursal_id"), deviceMovilType = "anual", durationMovil = 365,
        mobileExpiryDate = LocalDate.now().plusDays(30).toString()
    )
    context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE).edit()
        .putString("pb_token", result.token)
        .putString("auth_collection", result.collection)
        .putString("session_user_id", result.userId)
        .putString("session_email", result.email)
        .putString("session_name", result.displayName)
        .putString("session_license_key", result.licenseKey)
        .putString("session_role", result.role)
        .putString("session_staff_sucursal_id", result.sucursalId)
        .putString("device_movil_type", result.deviceMovilType)
        .putString("mobile_expiry_date", result.mobileExpiryDate)
        .apply()
    OfflineSessionManager.saveOfflineAccess(context, email, password, result)
}

/** Waits for [text] on screen, scrolling the screen's list to it. */
fun ComposeTestRule.waitForText(text: String) = waitUntil(15_000) {
    runCatching { onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }
    onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
}
