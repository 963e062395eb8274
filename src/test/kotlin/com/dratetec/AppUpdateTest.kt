/*
 * Robolectric and Compose tests of the app-update flow against the test backend. They cover the
 * update screen's up-to-date and retry states, the toast of a manual check with no server, and a
 * download that posts a notification whose intent opens the install activity. They also cover
 * refusing a package signed with another key. The rules apply outermost first: backend, then
 * compose host, then compose. Tests switch servers through the dratetec.updates.url system
 * property, and the update is expected at one fixed path under the external files directory, which
 * signers() also registers with the shadow package manager.
 */
package com.dratetec

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class AppUpdateTest {
    /**
     * Order 0 makes this the outermost rule, so the backend is running before the compose host and
     * compose rules start.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val host = ComposeHostRule()

    @get:Rule(order = 2)
    val rule = createComposeRule()

    private val context: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * The file the updater is expected to write. Tests check its bytes, its presence and its
     * absence, and signers() registers archive info under its absolute path.
     */
    private val apk get() = File(context.getExternalFilesDir(null), "updates/DrateTec-2.apk")

    /**
     * A shadow SigningInfo holding exactly one signature built from key, so the installed and
     * archived packages can be given matching or differing signers.
     */
    private fun signing(key: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(key))) }

    /** The installed app is signed with "a1b2"; the package at the update's path with [archiveKey]. */
    private fun signers(archiveKey: String) {
        val pm = shadowOf(context.packageManager)
        pm.getInternalMutablePackageInfo(context.packageName).signingInfo = signing("a1b2")
        // The shadow package manager returns this PackageInfo for an archive lookup at apk's
        // absolute path, so only the file at that path carries archiveKey.
        pm.setPackageArchiveInfo(apk.absolutePath, PackageInfo().apply {
            packageName = context.packageName
            signingInfo = signing(archiveKey)
        })
    }

    /**
     * Polls the composition for up to 15 seconds until some node carries text, because the screen
     * fills in its state asynchronously.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun screenSaysUpToDateWhenTheServerHasNoNewerVersion() {
        // Version code 2 equals the server's published version, shown elsewhere as 1.1.0 (2), so
        // the screen reports no update and nothing is downloaded.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = 2
        rule.setContent { ActualizacionesAppScreen(onBack = {}) }
        waitForText("Sistema actualizado")
        rule.onNodeWithText("La app coincide con la última versión publicada.").assertExists()
        assertFalse(apk.exists())
    }

    @Test
    fun consultarShowsTheServersVersionAndNotesAfterAFailedCheck() {
        // With no server answering on this local port, the screen's first check fails and "Sin
        // datos" stands in place of a version.
        System.setProperty("dratetec.updates.url", "http://127.0.0.1:1")
        rule.setContent { ActualizacionesAppScreen(onBack = {}) }
        waitForText("Consultar versión ahora")
        rule.onNodeWithText("Sin datos").assertExists()
        // The backend URL is restored before the click, so the retry reaches the server, whose
        // version and notes replace the placeholder.
        System.setProperty("dratetec.updates.url", backend.server.baseUrl())
        rule.onNodeWithText("Consultar versión ahora").performScrollTo().performClick()
        waitForText("1.1.0 (2)")
        rule.onNodeWithText("Mejoras de sincronización y corrección de errores.").assertExists()
    }

    @Test
    fun aManualCheckWithoutTheServerSaysSoInItsToast() {
        System.setProperty("dratetec.updates.url", "http://127.0.0.1:1")
        AppUpdater.checkNowUserVisible(context)
        val deadline = System.currentTimeMillis() + 15_000
        // Idling the main looper is what lets main-thread posts run under Robolectric. The loop
        // repeats every 20 ms for at most 15 seconds until some toast exists.
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(ShadowToast.getTextOfLatestToast().orEmpty().startsWith("No se pudo revisar actualizaciones"))
    }

    @Test
    fun newerVersionIsDownloadedNotifiedAndOpensTheInstaller() {
        assertEquals("1.0 (1)", AppUpdater.currentVersionText(context))
        // Both sides use the same key, so the downloaded archive passes the signer comparison.
        signers("a1b2")
        val result = runBlocking { AppUpdater.checkNowForUi(context) }
        assertTrue(result.message, result.hasUpdate)
        // The downloaded file must match the stub server's package byte for byte.
        assertArrayEquals(File("stubs/pocketbase/files/dratetec-2.apk").readBytes(), apk.readBytes())

        val nm = shadowOf(context.getSystemService(NotificationManager::class.java))
        assertNull(nm.getNotification(8832))
        // The ready notification is expected under id 8831, titled "Actualización disponible".
        val ready = nm.getNotification(8831)
        assertEquals("Actualización disponible", shadowOf(ready).contentTitle)
        // The PendingIntent is unwrapped to the Intent it would start, which must name the install
        // activity.
        val open = shadowOf(ready.contentIntent).savedIntent
        assertEquals(AppUpdateInstallActivity::class.java.name, open.component?.className)

        // Without leave to install unknown apps the installer sends the user to that setting first.
        Robolectric.buildActivity(AppUpdateInstallActivity::class.java, open).create()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(context).nextStartedActivity.action)
        // Once installs may be requested, a second launch with the same intent goes straight to
        // the system installer.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        Robolectric.buildActivity(AppUpdateInstallActivity::class.java, open).create()
        val install = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The package is handed over as a FileProvider content URI for the same downloaded file.
        assertEquals("content://com.dratetec.fileprovider/updates/DrateTec-2.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun packageSignedByAnotherKeyIsRefusedAndDeleted() {
        // A key unlike the installed "a1b2" makes the archive fail the signer comparison.
        signers("ffee")
        val result = runBlocking { AppUpdater.checkNowForUi(context) }
        assertFalse(result.hasUpdate)
        assertEquals("Se encontró una actualización, pero no se pudo descargar el APK.", result.message)
        // The refused file is deleted. Opening version 2 afterwards returns false, and no ready
        // notification was posted.
        assertFalse(apk.exists())
        assertFalse(AppUpdater.openDownloadedUpdate(context, 2))
        assertNull(shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(8831))
    }
}
