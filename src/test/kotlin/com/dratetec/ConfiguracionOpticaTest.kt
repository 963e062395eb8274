/*
 * Robolectric Compose tests of the branch settings screen against the test backend. They cover
 * loading the entered branch's settings, saving a name to the server and the certificate
 * letterhead, the message when the save cannot reach the server, and picked logo and signature
 * images scaled and stored as PNG. enterNorte logs in over HTTP for a real token, stores it with a
 * license key in the session preferences and makes Norte the active branch. Writes should
 * therefore land on the Norte record, while Matriz serves as a control. Each test opens the screen
 * in MainActivity and waits for the loaded branch name before acting.
 */
package com.dratetec

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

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
        // The seeded admin credentials yield a token the server accepts for the direct record
        // reads below.
        val auth = JSONObject().put("identity", "admin@dratetec.test").put("password", "Admin1234").toString()
        val request = Request.Builder().url("${backend.server.baseUrl()}/api/collections/users/auth-with-password")
            .post(auth.toRequestBody("application/json".toMediaType())).build()
        // The body is assumed present; the token is read from its JSON.
        val token = http.newCall(request).execute().use { JSONObject(it.body!!.string()).getString("token") }
        // apply() updates the in-memory preferences at once, before the screen starts reading
        // them.
        context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE).edit()
            .putString("pb_token", token).putString("session_license_key", "DRT-DEMO-2026-0001").apply()
        saveActiveSucursal(context, Sucursal("wsnorte00000001", "Óptica Visión Clara", "Norte", "admin@dratetec.test", 1, 0.0, "DRT-DEMO-2026-0001"))
        return token
    }

    /**
     * Reads the record straight from the server, bypassing the app, and returns its configuracion
     * object.
     */
    private fun serverConfig(token: String, id: String): JSONObject {
        val request = Request.Builder().url("${backend.server.baseUrl()}/api/collections/app_workspace/records/$id")
            .header("Authorization", "Bearer $token").build()
        return http.newCall(request).execute().use { JSONObject(it.body!!.string()) }.getJSONObject("configuracion")
    }

    private fun serverName(token: String, id: String) = serverConfig(token, id).getString("emp_nombre")

    /** Width and height of a stored "data:image/png;base64,..." image. */
    private fun pngSize(dataUri: String): Pair<Int, Int> {
        assertTrue(dataUri.startsWith("data:image/png;base64,"))
        // Decodes the base64 after the first comma. ImageIO.read returns null for unreadable data,
        // which would make width throw.
        val image = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(dataUri.substringAfter(","))))
        return image.width to image.height
    }

    /** Taps the [index]th "Subir imagen" and answers the picker with a [width]×[height] image. */
    private fun pickImage(scenario: ActivityScenario<MainActivity>, index: Int, width: Int, height: Int) {
        // Each index gets its own content URI, registered with the shadow content resolver so the
        // app can open the generated PNG.
        val uri = Uri.parse("content://com.dratetec.test/image$index.png")
        // A blank RGB image of the requested size, encoded as PNG in memory.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it) }
        scenario.onActivity { shadowOf(it.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray())) }
        // Nodes are indexed in tree order: 0 picks the logo's button and 1 the signature's, as the
        // assertions below bear out.
        rule.onAllNodesWithText("Subir imagen")[index].performScrollTo().performClick()
        // Idling lets the click start the picker before the started activities are inspected.
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            // Answering with RESULT_OK and the URI feeds the image back through the activity
            // result.
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        }
    }


    /**
     * The caller must close the returned scenario, which every test does with use().
     */
    private fun openSettings() = ActivityScenario.launch(MainActivity::class.java).also { scenario ->
        scenario.onActivity { it.setContent { OpticaAdaptiveTheme(false) { ConfiguracionOpticaScreen(onBack = {}) } } }
    }

    /**
     * An editable field whose text includes value, so fields are found by their current contents.
     */
    private fun field(value: String) = hasSetTextAction() and hasText(value)

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Finds the name field by its loaded value, so callers must wait for that value before
     * calling.
     */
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
            // The confirmation text shown when the save reached both the device and the cloud.
            saveName("Óptica Nueva Luz")
            waitFor(hasText("Configuración guardada en el equipo y en la nube."))
        }
        // Only Norte's record changes; Matriz keeps its own name.
        assertEquals("Óptica Nueva Luz", serverName(token, "wsnorte00000001"))
        assertEquals("Óptica Visión Clara", serverName(token, "wsmatriz0000001"))
        // The certificate loader now returns the new name, even though it read the settings just
        // before the save.
        assertEquals("Óptica Nueva Luz", runBlocking { cargarConfiguracionCertificado(context, token) }.nombreEmpresa)
    }

    @Test
    fun withTheServerRefusingTheSaveSaysItWasKeptOnThisDeviceOnly() {
        val token = enterNorte()
        openSettings().use {
            waitFor(field("Óptica Visión Clara - Norte"))
            // The URL is broken only after the settings have loaded, so loading succeeds and only
            // the save fails.
            System.setProperty("dratetec.backend.url", "http://127.0.0.1:9")
            saveName("Óptica Sin Red")
            waitFor(hasText("Guardado local realizado. No se pudo sincronizar con la nube."))
        }
        // The server still holds the old name.
        assertEquals("Óptica Visión Clara - Norte", serverName(token, "wsnorte00000001"))
        // Offline, the certificate shows what was kept on this device.
        assertEquals("Óptica Sin Red", runBlocking { cargarConfiguracionCertificado(context, token) }.nombreEmpresa)
    }

    @Test
    fun aPickedLogoAndSignatureAreScaledKeptAsPngAndTheLogoRemoved() {
        val token = enterNorte()
        openSettings().use { scenario ->
            waitFor(field("Óptica Visión Clara - Norte"))
            pickImage(scenario, 0, 600, 200)
            pickImage(scenario, 1, 1000, 500)
            rule.onNodeWithText("Guardar cambios").performClick()
            waitFor(hasText("Configuración guardada en el equipo y en la nube."))
            val saved = serverConfig(token, "wsnorte00000001")
            // The logo, 600×200, is stored at 300×100 and the signature, 1000×500, at 400×200.
            // Both keep their aspect ratio, scaled by 0.5 and 0.4.
            assertEquals(300 to 100, pngSize(saved.getString("emp_logo")))
            assertEquals(400 to 200, pngSize(saved.getString("prof_firma")))

            // Removing the logo and saving again must empty emp_logo on the server, polled for up
            // to 10 seconds, while prof_firma stays exactly as before.
            rule.onAllNodesWithText("Quitar")[0].performScrollTo().performClick()
            rule.onNodeWithText("Guardar cambios").performClick()
            rule.waitUntil(10_000) { serverConfig(token, "wsnorte00000001").getString("emp_logo").isEmpty() }
            assertEquals(saved.getString("prof_firma"), serverConfig(token, "wsnorte00000001").getString("prof_firma"))
        }
    }
}
