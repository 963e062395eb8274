/*
 * Exercises a branch's patients flow against the test backend: listing and search, load failure
 * and retry, server-side changes appearing live, creating and deleting patients, and offline
 * deletes queued in WorkManager. openPacientes logs in over HTTP, stores the token and chosen
 * branch where the flow reads them, then sets the content. record and docs read the branch's
 * workspace record directly with that token, so assertions see the server's state. Several tests
 * switch the backend URL property between the rule's server and an unreachable address to control
 * which app calls fail.
 */
package com.dratetec

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executors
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
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class PacientesTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val providers = StartupProvidersRule()

    @get:Rule(order = 2)
    val host = ComposeHostRule()

    @get:Rule(order = 3)
    val rule = createComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val http = OkHttpClient()
    private lateinit var token: String

    /** An online login's session (the server's token) and the entered branch, then the patients flow. */
    private fun openPacientes(workspaceId: String = "wsmatriz0000001", sucursal: String = "Matriz", first: String = "Ana María Torres") {
        val login = JSONObject().put("identity", "admin@dratetec.test").put("password", "Admin1234")
        token = call(Request.Builder().url("${backend.server.baseUrl()}/api/collections/users/auth-with-password")
            .post(login.toString().toRequestBody(JSON)).build()).getString("token")
        context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE).edit().putString("pb_token", token).apply()
        saveActiveSucursal(context, Sucursal(workspaceId, "Óptica Visión Clara", sucursal, "admin@dratetec.test", 0, 0.0, "DRT-DEMO-2026-0001"))
        rule.setContent { PacienteFlow(onBackFromPacientes = {}) }
        waitForText(first)
    }

    private fun call(request: Request): JSONObject =
        http.newCall(request).execute().use { JSONObject(it.body!!.string()) }

    private fun record(id: String = "wsmatriz0000001") =
        call(Request.Builder().url("${backend.server.baseUrl()}/api/collections/app_workspace/records/$id").header("Authorization", "Bearer $token").build())

    /**
     * Returns documents in server order, and the tests compare them as exact lists.
     */
    private fun docs(id: String = "wsmatriz0000001"): List<String> =
        record(id).getJSONArray("pacientes").let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("doc") } }

    /**
     * Matches substrings, so longer messages and counters that contain the text also count;
     * waitGone, by contrast, needs an exact match.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /**
     * hasText matches the placeholder while a field is empty and the typed value afterwards, so
     * after a replacement the tests find the same field by its new text.
     */
    private fun field(placeholder: String) = rule.onNode(hasSetTextAction() and hasText(placeholder))

    @Test
    fun listShowsTheSelectedBranchsPatientsAndSearchNarrowsIt() {
        openPacientes()
        rule.onNodeWithText("Carlos Mendoza").assertExists()
        rule.onNodeWithText("Lucía Paredes").assertExists()
        // Jorge Salazar belongs to Norte, so the Matriz list leaves him out.
        rule.onNodeWithText("Jorge Salazar").assertDoesNotExist()
        rule.onNodeWithText("3 paciente(s) registrados").assertExists()
        // "contador" matches only Carlos Mendoza, through a field other than his name.
        field("Buscar por nombre, documento, ocupación, teléfono o correo").performTextReplacement("contador")
        rule.onNodeWithText("1 coincidencia(s) encontradas").assertExists()
        rule.onNodeWithText("Carlos Mendoza").assertExists()
        rule.onNodeWithText("Ana María Torres").assertDoesNotExist()
        // The search box is now found by its current text; a query that matches no one shows the
        // empty-result message.
        field("contador").performTextReplacement("0000")
        rule.onNodeWithText("Sin resultados para \"0000\".").assertExists()
    }

    @Test
    fun withoutServerOrCacheTheErrorRowRetriesAndOfflineTheCachedListIsShown() {
        // The first load has to fail, so openPacientes waits for the error row instead of a name.
        System.setProperty("dratetec.backend.url", "http://127.0.0.1:9")
        openPacientes(first = "No se pudieron cargar los pacientes. Revise la conexión.")
        System.setProperty("dratetec.backend.url", backend.server.baseUrl())
        rule.onNodeWithText("Reintentar").performClick()
        waitForText("Ana María Torres")
        System.setProperty("dratetec.backend.url", "http://127.0.0.1:9")
        // With the server unreachable again, the direct fetch still returns the list the retry
        // loaded, with Lucía Paredes third.
        assertEquals("Lucía Paredes", runBlocking { fetchPacientes(context, token, true) }[2].nombre)
    }

    @Test
    fun aPatientAddedOnTheServerAppearsWithoutLeaving() {
        openPacientes()
        // Adds a patient to the record the way another device would, by appending to the current
        // array and patching it back.
        val pacientes = record().getJSONArray("pacientes").put(JSONObject().put("doc", "0911111111").put("nombre", "Marta Ríos"))
        call(Request.Builder().url("${backend.server.baseUrl()}/api/collections/app_workspace/records/wsmatriz0000001")
            .header("Authorization", "Bearer $token").patch(JSONObject().put("pacientes", pacientes).toString().toRequestBody(JSON)).build())
        // The open list picks up the change without any navigation, and the count goes from 3 to
        // 4.
        waitForText("Marta Ríos")
        rule.onNodeWithText("4 paciente(s) registrados").assertExists()
    }

    @Test
    fun newPatientIsCheckedThenSavedIntoTheSelectedBranchAndOpened() {
        // Opens Norte, whose only patient is Jorge Salazar, so the new patient must end up there
        // and not in Matriz.
        openPacientes("wsnorte00000001", "Norte", "Jorge Salazar")
        rule.onNodeWithText("Nuevo paciente", useUnmergedTree = true).performClick()
        waitForText("Datos principales")
        // Without a name the form can't be sent; the save itself refuses it with its message.
        field("1700000000").performTextReplacement("1799999999")
        // With a document but no name the button stays disabled, so the save function is called
        // directly with a whitespace-only name to check that it refuses on its own.
        rule.onNodeWithText("Guardar Paciente").assertIsNotEnabled()
        val blank = runBlocking {
            guardarNuevoPacienteEnPocketBase(context, token, "Cédula", "1799999999", " ", "", "", "", "", "", "", "", "")
        }
        assertEquals("El DNI y el nombre son obligatorios.", blank.message)
        // A document the branch already has is refused.
        field("1799999999").performTextReplacement("1734567890")
        field("Juan Pérez").performTextReplacement("Jorge Otro")
        rule.onNodeWithText("Guardar Paciente").performClick()
        waitForText("Ya existe un paciente con ese documento.")

        field("1734567890").performTextReplacement("1799999999")
        field("Jorge Otro").performTextReplacement("Pedro Vera")
        rule.onNodeWithText("Guardar Paciente").performClick()
        // The form closing and the new name appearing show that the patient was saved and then
        // opened.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Datos principales")).fetchSemanticsNodes().isEmpty() }
        waitForText("Pedro Vera")
        // The new patient goes first, so 1799999999 comes before 1734567890.
        assertEquals(listOf("1799999999", "1734567890"), docs("wsnorte00000001"))
        assertTrue("1799999999" !in docs())
        // Taps the first Volver node; going back returns to the list, which now counts 2.
        rule.onAllNodesWithContentDescription("Volver")[0].performClick()
        waitForText("2 paciente(s) registrados")
        rule.onNodeWithText("Pedro Vera").assertExists()
    }

    @Test
    fun deletingAPatientAfterConfirmingRemovesItFromTheBranch() {
        setValidatedInternet(true)
        openPacientes()
        // Index 2 is the third row, Lucía Paredes, whose document is 0923456780.
        rule.onAllNodesWithContentDescription("Eliminar paciente")[2].performClick()
        rule.onNodeWithText("¿Eliminar a Lucía Paredes (0923456780) de los pacientes de esta sucursal?").assertExists()
        rule.onNodeWithText("Eliminar").performClick()
        waitGone("Lucía Paredes")
        // The row disappears before the server is updated, so the test polls the server until the
        // document is gone.
        rule.waitUntil(15_000) { "0923456780" !in docs() }
        // Ana María Torres (1712345678) and Carlos Mendoza (1723456789) remain, in that order.
        assertEquals(listOf("1712345678", "1723456789"), docs())
    }

    /** Runs the pacientes worker as WorkManager does once its network constraint is met. */
    private fun runPacientesWorker(): ListenableWorker.Result {
        // One single-thread executor serves as both the background and the task executor.
        val executor = Executors.newSingleThreadExecutor()
        // Built by hand with a fresh id, empty input, no tags and a first attempt; the progress
        // and foreground updaters return futures that never complete.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() }
        )
        // doWork is awaited directly, so the result comes from the worker itself, with no
        // scheduling or retry around it.
        return runBlocking { PacientesSyncWorker(context, params).doWork() }
    }

    @Test
    fun aDeleteMadeOfflineStaysPendingUntilTheWorkerUploadsIt() {
        openPacientes()
        // Offline mode is switched on after the list has loaded, and the monitor is refreshed on
        // the UI thread so the screen sees the change before the delete.
        setValidatedInternet(false)
        rule.runOnIdle { OpticaNetworkMonitor.refreshNow() }
        System.setProperty("dratetec.backend.url", "http://127.0.0.1:9")
        // Index 0 is Ana María Torres.
        rule.onAllNodesWithContentDescription("Eliminar paciente")[0].performClick()
        rule.onNodeWithText("Eliminar").performClick()
        waitForText("Sin conexión: los cambios de pacientes se sincronizarán al volver la conexión.")
        waitGone("Ana María Torres")
        // Exactly one unique work entry exists; it requires a connected network and carries the
        // worker's class name, a tag WorkManager adds for the class it runs.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("dratetec_sync_pacientes").get().single()
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        assertTrue(PacientesSyncWorker::class.java.name in work.tags)
        // Meanwhile another device adds a patient; the upload keeps it.
        val pacientes = record().getJSONArray("pacientes").put(JSONObject().put("doc", "0922222222").put("nombre", "Otro"))
        call(Request.Builder().url("${backend.server.baseUrl()}/api/collections/app_workspace/records/wsmatriz0000001")
            .header("Authorization", "Bearer $token").patch(JSONObject().put("pacientes", pacientes).toString().toRequestBody(JSON)).build())
        // Online again but the server still unreachable: the banner's retry fails and stays pending.
        setValidatedInternet(true)
        rule.runOnIdle { OpticaNetworkMonitor.refreshNow() }
        rule.onNodeWithText("Sincronizar ahora").performClick()
        waitForText("No se pudo sincronizar con la nube. Se reintentará automáticamente.")
        // The failed retry leaves the pending flag set, so the worker still has something to
        // upload.
        assertTrue(isPacientesPendingSync(context))

        System.setProperty("dratetec.backend.url", backend.server.baseUrl())
        // Pointed back at the real server, the worker succeeds.
        assertEquals(ListenableWorker.Result.success(), runPacientesWorker())
        // The upload removed Ana María Torres (1712345678) but kept Otro, added in the meantime,
        // at the end.
        assertEquals(listOf("1723456789", "0923456780", "0922222222"), docs())
        // Success also clears the pending flag.
        assertTrue(!isPacientesPendingSync(context))
    }

    private companion object {
        /**
         * Media type for the JSON bodies of the login and patch requests.
         */
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
