package com.dratetec

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ConfiguracionOpticaTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val providers = StartupProvidersRule()

    @get:Rule(order = 2)
    val rule = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val http = OkHttpClient()

    /** A login's session with the server's own token, and the entered branch "Norte" (not the list's first record). */
    private fun enterNorte(): String {
        val auth = JSONObject().put("identity", "admin@dratetec.test").put("password", "Admin1234").toString()
        val request = Request.Builder().url("${backend.server.baseUrl()}/api/collections/users/auth-with-password")
            .post(auth.toRequestBody("application/json".toMediaType())).build()
        val token = http.newCall(request).execute().use { JSONObject(it.body!!.string()).getString("token") }
        context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE).edit()
            .putString("pb_token", token).putString("session_license_key", "DRT-DEMO-2026-0001").apply()
        saveActiveSucursal(context, Sucursal("wsnorte00000001", "Óptica Visión Clara", "Norte", "admin@dratetec.test", 1, 0.0, "DRT-DEMO-2026-0001"))
        return token
    }

    private fun serverName(token: String, id: String): String {
        val request = Request.Builder().url("${backend.server.baseUrl()}/api/collections/app_workspace/records/$id")
            .header("Authorization", "Bearer $token").build()
        return http.newCall(request).execute().use { JSONObject(it.body!!.string()) }.getJSONObject("configuracion").getString("emp_nombre")
    }

    private fun openSettings() = ActivityScenario.launch(MainActivity::class.java).also { scenario ->
        scenario.onActivity { it.setContent { OpticaAdaptiveTheme(false) { ConfiguracionOpticaScreen(onBack = {}) } } }
    }

    private fun field(value: String) = hasSetTextAction() and hasText(value)

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun saveName(name: String) {
        rule.onNode(field("Óptica Visión Clara - Norte")).performTextReplacement(name)
        rule.onNodeWithText("Guardar cambios").performClick()
    }

    @Test
    fun showsTheEnteredBranchSettingsFromTheServer() {
        enterNorte()
        openSettings().use {
            waitFor(field("Óptica Visión Clara - Norte"))
            rule.onNode(field("Dr. Martín Cevallos")).assertExists()
            rule.onNode(field("Av. De la Prensa 300")).assertExists()
        }
    }

    @Test
    fun aSavedNameReachesTheBranchOnTheServerAndTheCertificateLetterhead() {
        val token = enterNorte()
        // The certificate has just read the settings, so its copy counts as fresh for a while.
        assertEquals("Óptica Visión Clara - Norte", runBlocking { cargarConfiguracionCertificado(context, token) }.nombreEmpresa)
        openSettings().use {
            waitFor(field("Óptica Visión Clara - Norte"))
            saveName("Óptica Nueva Luz")
            waitFor(hasText("Configuración guardada en el equipo y en la nube."))
        }
        assertEquals("Óptica Nueva Luz", serverName(token, "wsnorte00000001"))
        assertEquals("Óptica Visión Clara", serverName(token, "wsmatriz0000001"))
        assertEquals("Óptica Nueva Luz", runBlocking { cargarConfiguracionCertificado(context, token) }.nombreEmpresa)
    }

    @Test
    fun withTheServerRefusingTheSaveSaysItWasKeptOnThisDeviceOnly() {
        val token = enterNorte()
        openSettings().use {
            waitFor(field("Óptica Visión Clara - Norte"))
            System.setProperty("dratetec.backend.url", "http://127.0.0.1:9")
            saveName("Óptica Sin Red")
            waitFor(hasText("Guardado local realizado. No se pudo sincronizar con la nube."))
        }
        assertEquals("Óptica Visión Clara - Norte", serverName(token, "wsnorte00000001"))
        // Offline, the certificate shows what was kept on this device.
        assertEquals("Óptica Sin Red", runBlocking { cargarConfiguracionCertificado(context, token) }.nombreEmpresa)
    }
}
