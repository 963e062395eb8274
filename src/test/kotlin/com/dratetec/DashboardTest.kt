/*
 * Robolectric tests of the dashboard and of the repository's offline sync against the test
 * backend. enterMatriz logs in over HTTP, stores the session and makes Matriz active; record() and
 * patch() then read and change the Matriz workspace directly with that token, as another device
 * would. UI tests check live counters, counters kept from an earlier download, and navigation
 * routes. Repository tests save exams while the backend URL points at a dead port, or through
 * forwardingServer, which can slip a save in during an upload. They then check pending flags, the
 * version count and the server's exam list. runEnqueuedWork builds and runs the queued worker by
 * hand instead of WorkManager's scheduler.
 */
package com.dratetec

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DashboardTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val providers = StartupProvidersRule()

    @get:Rule(order = 2)
    val rule = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val http = OkHttpClient()
    /**
     * Evaluated on each access against the backend's current base URL.
     */
    private val matriz get() = "${backend.server.baseUrl()}/api/collections/app_workspace/records/wsmatriz0000001"

    /** A login's session (as SessionStartTest writes it, with the server's own token) and the entered branch "Matriz". */
    private fun enterMatriz(): String {
        val auth = JSONObject().put("identity", "admin@dratetec.test").put("password", "Admin1234")
        val token = call(Request.Builder().url("${backend.server.baseUrl()}/api/collections/users/auth-with-password")
            .post(auth.toString().toRequestBody(JSON)).build(), "").getString("token")
        context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE).edit()
            .putString("pb_token", token).putString("session_license_key", "DRT-DEMO-2026-0001").apply()
        saveActiveSucursal(context, Sucursal("wsmatriz0000001", "Óptica Visión Clara", "Matriz", "admin@dratetec.test", 3, 0.0, "DRT-DEMO-2026-0001"))
        return token
    }

    /**
     * Adds the bearer header and parses the body as a JSON object whatever the status code; a
     * missing body throws.
     */
    private fun call(request: Request, token: String): JSONObject =
        http.newCall(request.newBuilder().header("Authorization", "Bearer $token").build()).execute().use { JSONObject(it.body!!.string()) }

    private fun record(token: String) = call(Request.Builder().url(matriz).build(), token)

    /**
     * Sends body as a PATCH to the Matriz record, changing server data while the app is running.
     */
    private fun patch(token: String, body: JSONObject) =
        call(Request.Builder().url(matriz).patch(body.toString().toRequestBody(JSON)).build(), token)

    /** Opens the dashboard inside the app's activity, handing each navigation to [navigated]. */
    private fun openDashboard(navigated: MutableList<String> = mutableListOf()) =
        ActivityScenario.launch(MainActivity::class.java).also { scenario ->
            scenario.onActivity { it.setContent { OpticaAdaptiveTheme(false) { DashboardScreen(onNavigate = { screen -> navigated += screen }) } } }
        }

    /**
     * Matches a node whose texts include both the label and the count.
     */
    private fun counter(label: String, value: String) = hasText(label) and hasText(value)

    @Test
    fun showsTheBranchCountsAndAServerChangeWithoutLeaving() {
        val token = enterMatriz()
        openDashboard().use {
            // Seeded Matriz counts: 3 patients, 4 inventory items, 3 appointments.
            rule.waitUntil(10_000) { rule.onAllNodes(counter("Pacientes", "3")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(counter("Inventario", "4")).assertExists()
            rule.onNode(counter("Citas", "3")).assertExists()
            // Adding a fourth patient on the server must raise the open dashboard's counter to 4
            // without leaving the screen.
            val pacientes = record(token).getJSONArray("pacientes").put(JSONObject().put("doc", "0999").put("nombre", "Nuevo"))
            patch(token, JSONObject().put("pacientes", pacientes))
            rule.waitUntil(10_000) { rule.onAllNodes(counter("Pacientes", "4")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun offlineShowsTheBranchCountsLastDownloaded() {
        val token = enterMatriz()
        // One online fetch stores the branch data on the device before the backend is cut off.
        runBlocking { fetchActiveDashboardWorkspace(context, token) }
        System.setProperty("dratetec.backend.url", "http://127.0.0.1:9")
        openDashboard().use {
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Sin conexión", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(counter("Pacientes", "3")).assertExists()
        }
        // Going offline keeps Matriz as the repository's workspace.
        assertEquals("wsmatriz0000001", OpticaRepository.workspaceRef(context).workspaceId)
    }

    @Test
    fun eachEntryOpensItsModule() {
        enterMatriz()
        val navigated = mutableListOf<String>()
        openDashboard(navigated).use {
            // Each dashboard label is paired with the route it must emit. The recorded routes must
            // follow the click order exactly.
            val entries = listOf(
                "Pacientes" to "pacientes", "Citas" to "citas", "Finanzas" to "finanzas", "Inventario" to "inventario",
                "Usuarios" to "usuarios", "Herramientas" to "herramientas", "Configuración" to "configuracion",
                "Actualizaciones" to "actualizaciones", "Cambiar sucursal" to "sucursales"
            )
            // Each entry is found by content description and scrolled into view before the click.
            entries.forEach { (label, _) -> rule.onNodeWithContentDescription(label).performScrollTo().performClick() }
            assertEquals(entries.map { it.second }, navigated)
        }
    }

    /** Runs the enqueued sync work as WorkManager does once its network constraint is met. */
    private fun runEnqueuedWork(info: WorkInfo): ListenableWorker.Result {
        // One thread serves the spec lookup and both of the worker's executors.
        val executor = Executors.newSingleThreadExecutor()
        // The spec is fetched on the executor's thread and awaited with get().
        val spec = executor.submit<WorkSpec> { WorkManagerImpl.getInstance(context).workDatabase.workSpecDao().getWorkSpec(info.id.toString()) }.get()
        // Run attempt and generation are both 0. The progress and foreground updaters return
        // futures that are never completed.
        val params = WorkerParameters(
            info.id, spec.input, info.tags, WorkerParameters.RuntimeExtras(), 0, 0, executor,
            WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() }
        )
        // Instantiates the class named in the spec. The cast assumes a CoroutineWorker, and
        // doWork() runs directly, so the network constraint is not checked.
        val worker = WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(context, spec.workerClassName, params)
        return runBlocking { (worker as CoroutineWorker).doWork() }
    }

    @Test
    fun aFichaSavedOfflineStaysPendingAndTheWorkerUploadsItWhenTheNetworkIsBack() {
        val token = enterMatriz()
        val server = backend.server.baseUrl()
        val ref = OpticaRepository.workspaceRef(context)
        // The backend is cut off before the save, so the exam can only be kept on the device.
        System.setProperty("dratetec.backend.url", "http://127.0.0.1:9")
        OpticaRepository.attachContext(context)
        val ficha = FichaOptometrica(id = "fic-offline", pacDoc = "1712345678", pacNombre = "Ana María Torres", motivo = "Control")
        runBlocking { assertTrue(OpticaRepository.upsertFichaClinica(token, ficha, null)) }
        // Waits for any sync the save started to finish, so the explicit sync below runs alone.
        while (OpticaRepository.syncInProgress) Thread.sleep(50)
        // A sync that cannot reach the server leaves the change pending.
        assertFalse(runBlocking { OpticaRepository.sincronizarPendienteAhora(context, token) })
        assertTrue(OpticaRepository.hasPending(context, ref))
        assertTrue(OpticaSyncStatusStore.hayPendiente(context))
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("dratetec_sync_expediente_pendiente")
        // The pending upload is unique work under this name and requires a connected network.
        assertEquals(NetworkType.CONNECTED, work.get().single().constraints.requiredNetworkType)

        // Meanwhile another device adds an exam on the server; the upload must keep it.
        val fichas = record(token).getJSONArray("fichas_clinicas").put(JSONObject().put("id", "fic-other").put("pacDoc", "1").put("motivo", "Otro"))
        patch(token, JSONObject().put("fichas_clinicas", fichas))

        System.setProperty("dratetec.backend.url", server)
        // With the backend restored, the queued worker must report success.
        assertEquals(ListenableWorker.Result.success(), runEnqueuedWork(work.get().single()))
        val ids = record(token).getJSONArray("fichas_clinicas").let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("id") } }
        // The upload merges rather than replaces: the seeded fic-0001, the other device's
        // fic-other and the offline fic-offline must all be present.
        assertTrue(ids.toString(), ids.containsAll(listOf("fic-0001", "fic-other", "fic-offline")))
        // After the other device's patch and the upload, the exam list's version must stand at 3.
        assertEquals(3, record(token).getInt("fichas_version"))
        assertFalse(OpticaRepository.hasPending(context, ref))
        assertFalse(OpticaSyncStatusStore.hayPendiente(context))
    }

    /** A server on this machine that hands each request on to [target], running [beforePatch] before a PATCH. */
    private fun forwardingServer(target: String, beforePatch: () -> Unit): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = ex.requestBody.readBytes()
                if (ex.requestMethod == "PATCH") beforePatch()
                val request = Request.Builder().url(target + ex.requestURI)
                    .method(ex.requestMethod, if (ex.requestMethod == "GET") null else body.toRequestBody(JSON))
                ex.requestHeaders.getFirst("Authorization")?.let { request.header("Authorization", it) }
                http.newCall(request.build()).execute().use { response ->
                    val bytes = response.body!!.bytes()
                    // -1 tells HttpServer there is no response body; otherwise the exact length is
                    // declared.
                    ex.sendResponseHeaders(response.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                    ex.responseBody.use { it.write(bytes) }
                }
            }
            // Serves from the moment it returns; the caller must stop it.
            start()
        }

    private fun ids(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it).getString("id") }

    @Test
    fun anExamSavedWhileAnUploadRunsStaysOnTheDevicePendingAndTheNextSyncUploadsIt() {
        val token = enterMatriz()
        val ref = OpticaRepository.workspaceRef(context)
        // Uses the upsert overload that takes the context.
        fun save(id: String) = runBlocking {
            OpticaRepository.upsertFichaClinica(context, token, FichaOptometrica(id = id, pacDoc = "1712345678", motivo = "Control"), null)
        }
        save("fic-a")
        // The proxy saves fic-b just before forwarding the upload's PATCH, so that save happens
        // during the upload.
        val proxy = forwardingServer(backend.server.baseUrl()) { save("fic-b") }
        System.setProperty("dratetec.backend.url", "http://127.0.0.1:${proxy.address.port}")
        try {
            // The sync must report false; finally stops the proxy even when the assertion fails.
            assertFalse(runBlocking { OpticaRepository.sincronizarPendienteAhora(context, token) })
        } finally {
            proxy.stop(0)
        }
        // fic-b stays in the local list, and the workspace is still pending.
        assertTrue(ids(OpticaRepository.loadArray(context, ref, "fichas_clinicas")).contains("fic-b"))
        assertTrue(OpticaRepository.hasPending(context, ref))

        System.setProperty("dratetec.backend.url", backend.server.baseUrl())
        // A second sync, straight to the backend, uploads all three exams and clears the pending
        // flag.
        assertTrue(runBlocking { OpticaRepository.sincronizarPendienteAhora(context, token) })
        assertTrue(ids(record(token).getJSONArray("fichas_clinicas")).containsAll(listOf("fic-0001", "fic-a", "fic-b")))
        assertFalse(OpticaRepository.hasPending(context, ref))
    }

    @Test
    fun aNewDeviceDownloadsTheBranchAPatientsFileHoldsOnlyItsOrdersAndAStaleDeleteRemovesOnlyItsExam() {
        val token = enterMatriz()
        val ref = OpticaRepository.workspaceRef(context)
        // A fresh download fills the local exam list with the branch's two exams, in server order.
        runBlocking { OpticaRepository.ensureFreshData(context, token) }
        val fichas = OpticaRepository.loadArray(context, ref, "fichas_clinicas")
        assertEquals(listOf("fic-0001", "fic-0002"), ids(fichas))

        // Ana's file, fetched by document number, holds only her order ORD-1001.
        val ana = runBlocking { OpticaRepository.fetchExpedientePaciente(context, token, "1712345678") }
        assertEquals(listOf("ORD-1001"), ana.pedidos.map { it.id })

        // fic-0002 was read when it stood first; fic-0001 stands there now.
        assertTrue(runBlocking { eliminarFichaClinica(context, fichaFromJson(fichas.getJSONObject(1), 0), "") })
        assertEquals(listOf("fic-0001"), ids(OpticaRepository.loadArray(context, ref, "fichas_clinicas")))
    }

    private companion object {
        /**
         * Media type of the JSON bodies sent by the helpers and the proxy.
         */
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
