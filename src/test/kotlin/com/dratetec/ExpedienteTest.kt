/*
 * Drives the patient record screen and its exam form for one seeded patient inside a Robolectric
 * activity, and checks both the visible text and what reaches the test backend. Before each test,
 * the setup logs in over HTTP and writes the session, offline access and active branch that the
 * app reads at startup. It then replaces the activity's content with a small router that switches
 * between the record and the exam form. The tests act through semantics helpers that scroll the
 * lazy list, fill fields by label and click a card's button. They then poll the branch's workspace
 * record on the server until each change shows up, because saving and syncing finish
 * asynchronously.
 */
package com.dratetec

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The patient record of Ana María Torres (doc 1712345678, branch "Matriz"), opened as the patients flow opens it. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2400dp")
class ExpedienteTest {
    /**
     * Rule orders nest the rules, and the lowest order is outermost. The backend is up before the
     * providers and compose rules start, and it outlives them.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val providers = StartupProvidersRule()

    /**
     * An empty compose rule starts no activity itself. It attaches to the content of the
     * ActivityScenario launched in setup.
     */
    @get:Rule(order = 2)
    val rule = createEmptyComposeRule()

    /**
     * Read on each access rather than stored, so it always refers to the application context of
     * the current test run.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * The patient passed to both screens. Its document number is what a newly created exam must
     * carry as pacDoc on the server.
     */
    private val ana = Paciente("1712345678", "Ana María Torres", "Docente", "0991234567", "", "", "")
    /**
     * Set by the login in setup. server checks whether it is initialized before adding a bearer
     * header, so the login request itself goes out without one.
     */
    private lateinit var token: String
    private lateinit var app: ActivityScenario<MainActivity>

    /** What a login (the server's token, the mobile licence) and entering the "Matriz" branch write, then the app. */
    @Before
    fun enterMatriz() {
        // The login comes first because the token is needed by the session writes below and by
        // every later server call.
        token = server("/api/collections/users/auth-with-password", "POST",
            JSONObject().put("identity", "admin@dratetec.test").put("password", "Admin1234")).getString("token")
        val login = LoginResult(success = true, token = token, collection = "users", userId = "admin0000000001",
            email = "admin@dratetec.test", licenseKey = "DRT-DEMO-2026-0001", deviceMovilType = "anual",
            durationMovil = 365, mobileExpiryDate = LocalDate.now().plusDays(30).toString())
        // The session keys are written before launch so the activity finds a signed-in mobile
        // licence. The expiry is thirty days from today, so it cannot lapse during a run.
        context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE).edit().putString("pb_token", token)
            .putString("device_movil_type", "anual").putString("mobile_expiry_date", login.mobileExpiryDate).apply()
        OfflineSessionManager.saveOfflineAccess(context, login.email, "Admin1234", login)
        // The active branch uses the same workspace id that workspace reads, so what the screens
        // save and what the assertions fetch are the same record.
        saveActiveSucursal(context, Sucursal("wsmatriz0000001", "Óptica Visión Clara", "Matriz", "admin@dratetec.test",
            0, 0.0, "DRT-DEMO-2026-0001"))
        // The record and its exam form, routed as PacienteFlow routes them.
        app = ActivityScenario.launch(MainActivity::class.java)
        // setContent replaces whatever MainActivity composed, so the tests start directly on the
        // record screen without going through login or the dashboard.
        app.onActivity { it.setContent {
            // A null ficha opens the form empty for a new exam. A non-null one opens the form to
            // edit that exam.
            var ficha by remember { mutableStateOf<FichaOptometrica?>(null) }
            var enFicha by remember { mutableStateOf(false) }
            // Bumped after a save and passed to the record screen as its signal to reload. Going
            // back from the form leaves it unchanged.
            var reloadKey by remember { mutableIntStateOf(0) }
            if (enFicha) {
                FichaOptometricaScreen(ana, ficha, onBack = { enFicha = false }) { reloadKey++; enFicha = false }
            } else {
                ExpedienteOptometricoScreen(ana, reloadKey, {}, { ficha = null; enFicha = true }) { ficha = it; enFicha = true }
            }
        } }
        // Setup ends only once the seeded exam's card is shown, which means the record has loaded
        // from the server.
        waitFor("Ficha del 17/12/2026")
    }

    @After
    fun closeApp() = app.close()

    /**
     * Plain HTTP against the backend rule's server, used both to log in and to read back what the
     * app synced. An error status makes inputStream throw, so a failed call fails the test instead
     * of returning an error body.
     */
    private fun server(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        val conn = URL(backend.server.baseUrl() + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (::token.isInitialized) conn.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return JSONObject(conn.inputStream.bufferedReader().readText())
    }

    /**
     * Reads one array field of the branch's workspace record and fetches the whole record afresh
     * on every call, so polling loops see the latest server state.
     */
    private fun workspace(field: String): List<JSONObject> =
        server("/api/collections/app_workspace/records/wsmatriz0000001").getJSONArray(field).let { a -> List(a.length()) { a.getJSONObject(it) } }

    /**
     * Substring match, so a line like a motive label is found even when it shares its node with
     * other text. It fails after 15 seconds.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForServer(check: () -> Boolean) = rule.waitUntil(15_000) { check() }

    /**
     * Assumes exactly one lazily scrolled list on screen. Scrolling it first makes an item that is
     * not yet composed exist before the text lookup.
     */
    private fun show(text: String): SemanticsNodeInteraction {
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        return rule.onNodeWithText(text)
    }

    /**
     * Matches an editable node by its label, scrolls it into view and replaces its whole contents,
     * so old and new text never mix. An empty value clears the field.
     */
    private fun field(label: String, value: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(value)

    /** Clicks [button] of the card that shows [cardText] (the first such button below it). */
    private fun buttonOfCard(button: String, cardText: String) {
        // The top of the card's text, used as the lower bound for the button search below.
        val top = rule.onNodeWithText(cardText).fetchSemanticsNode().boundsInRoot.top
        val nodes = rule.onAllNodesWithText(button).fetchSemanticsNodes()
        // Of the buttons strictly below that text, the nearest one wins. With two cards, the first
        // card's button lies above the second card's text, so it can't be picked for the second
        // card. minBy throws when no button lies below, which fails the test.
        val index = nodes.indices.filter { nodes[it].boundsInRoot.top > top }.minBy { nodes[it].boundsInRoot.top }
        rule.onAllNodesWithText(button)[index].performClick()
    }

    @Test
    fun newExamIsListedAndUploadedEditingReplacesItAndDeletingRemovesIt() {
        // A null ficha opens an empty form. Only the motive and the right eye's sphere are filled.
        show("Nueva ficha").performClick()
        field("Motivo de consulta", "Control anual")
        field("OD Esf", "-2.00")
        rule.onNodeWithText("Guardar y Finalizar").performClick()
        waitFor("Motivo: Control anual")
        // No diagnosis was typed, so this checks the diagnosis derived from the negative sphere.
        rule.onNodeWithText("Diagnóstico: Miopía").assertExists()
        // The card appears before the upload ends, so the server is polled separately.
        waitForServer { workspace("fichas_clinicas").any { it.optString("motivo") == "Control anual" } }
        val nueva = workspace("fichas_clinicas").first { it.optString("motivo") == "Control anual" }
        assertEquals("1712345678", nueva.getString("pacDoc"))
        // The sphere is stored under od.sph exactly as typed, not reformatted.
        assertEquals("-2.00", nueva.getJSONObject("od").getString("sph"))

        // Editing opens the form with this exam as ficha, so saving must update the same id.
        buttonOfCard("Editar", "Motivo: Control anual")
        field("Motivo de consulta", "Control de seguimiento")
        rule.onNodeWithText("Guardar y Finalizar").performClick()
        waitFor("Motivo: Control de seguimiento")
        waitForServer { workspace("fichas_clinicas").any { it.optString("motivo") == "Control de seguimiento" } }
        // Filtered by the original id, a single record carrying the new motive shows the exam was
        // updated in place rather than duplicated.
        val editada = workspace("fichas_clinicas").filter { it.optString("id") == nueva.getString("id") }
        assertEquals(listOf("Control de seguimiento"), editada.map { it.getString("motivo") })
        // Three in total: editing adds nothing beyond what creating the exam left.
        assertEquals(3, workspace("fichas_clinicas").size)

        buttonOfCard("Eliminar", "Motivo: Control de seguimiento")
        // Nothing is removed until this confirmation is clicked.
        rule.onNodeWithText("Sí, eliminar").performClick()
        waitFor("Ficha eliminada.")
        rule.onNodeWithText("Motivo: Control de seguimiento").assertDoesNotExist()
        waitForServer { workspace("fichas_clinicas").none { it.optString("id") == nueva.getString("id") } }
    }

    @Test
    fun anOrderNeedsDiagnosisDateAndTotalAndSavesItsInitialPayment() {
        rule.onNodeWithText("Órdenes").performClick()
        show("Nueva orden").performClick()
        // Diagnosis is cleared first so that the save below is refused for it alone, while the
        // date and total are valid.
        field("Diagnóstico", "")
        field("Fecha de entrega", "30/12/2026")
        field("Total", "200")
        field("Abono inicial", "50")
        show("Guardar orden").performClick()
        waitFor("Completa diagnóstico, fecha y total válidos antes de guardar.")
        field("Diagnóstico", "Miopía")
        // 250 exceeds the total of 200, which the message gives as the upper bound.
        field("Abono inicial", "250")
        show("Guardar orden").performClick()
        waitFor("El anticipo inicial debe estar entre 0 y 200.0.")

        // Worked case: a total of 200 minus an initial payment of 50 leaves the shown balance of
        // 150.
        field("Abono inicial", "50")
        show("Guardar orden").performClick()
        waitFor("Orden guardada y sincronizada.")
        waitFor("Saldo: $150.00")
        // Counting the orders, the new one included, waits for the upload before the record is
        // read.
        waitForServer { workspace("pedidos").size == 3 }
        // The new order is picked out by its total, then its balance and its first payment are
        // checked.
        val orden = workspace("pedidos").first { it.optDouble("total") == 200.0 }
        assertEquals(150.0, orden.getDouble("saldo"), 0.001)
        assertEquals(50.0, orden.getJSONArray("pagos").getJSONObject(0).getDouble("monto"), 0.001)
    }

    @Test
    fun aPaymentAboveTheBalanceIsRefusedAValidOneLowersItAndTheStatusAdvances() {
        rule.onNodeWithText("Órdenes").performClick()
        show("Registrar abono").performClick()
        field("Monto del abono", "100")
        show("Guardar abono").performClick()
        // 100 is above the balance, and the form stays open so the amount can be changed.
        waitFor("El abono no puede superar el saldo pendiente.")
        field("Monto del abono", "20")
        show("Guardar abono").performClick()
        waitFor("Abono guardado y sincronizado.")
        // A payment of 20 that leaves 50 means the balance was 70 before. The server is polled by
        // order id.
        waitForServer { workspace("pedidos").first { it.getString("id") == "ORD-1001" }.getDouble("saldo") == 50.0 }
        waitFor("Saldo: $50.00")

        // The status moves one step, to ready for delivery, and is synced the same way as the
        // payment.
        show("Pasar a Listo para entrega").performClick()
        waitFor("Estado: Listo para entrega")
        waitForServer { workspace("pedidos").first { it.getString("id") == "ORD-1001" }.getString("estado") == "Listo para entrega" }
    }

    @Test
    fun theCertificateTabPreviewsTheChosenExamIsStoredAsAMovementAndDrawsItsPage() {
        rule.onNodeWithText("Certificado").performClick()
        // Waits for the preview to load its exam and its business header.
        waitFor("Ficha 17/12/2026")
        waitFor("RUC: 1790012345001")
        rule.onNodeWithText("17/12/2026").assertExists()
        rule.onNodeWithText("--").assertExists()
        field("Edad", "41 años")
        // Once typed, the age shows both in the field and in the preview, hence two nodes.
        rule.onAllNodesWithText("41 años").assertCountEquals(2)

        show("Generar y sincronizar certificado").performClick()
        waitFor("Certificado generado y sincronizado.")
        // Generating stores the certificate as a movement of type Certificado. That movement
        // carries the age and the id of the exam the certificate was based on.
        waitForServer { workspace("transacciones").any { it.optString("tipo") == "Certificado" } }
        val movimiento = workspace("transacciones").first { it.optString("tipo") == "Certificado" }
        assertEquals("41 años", movimiento.getJSONObject("certificado").getString("edad"))
        assertEquals("fic-0001", movimiento.getJSONObject("certificado").getString("fichaId"))

        // Robolectric draws no PDF (its PdfDocument opens closed), so each action reports its message,
        // and the page's lines are read from a canvas.
        show("Imprimir").performClick()
        waitFor("No se pudo abrir la impresión")
        show("Compartir PDF").performClick()
        waitFor("No se pudo compartir el PDF")
        // A bitmap-backed canvas lets Robolectric's shadow record each drawText call, so the
        // page's text can be checked without a PDF.
        val canvas = Canvas(Bitmap.createBitmap(595, 842, Bitmap.Config.ARGB_8888))
        // The page is drawn directly from the first stored exam, with fixed business details, date
        // and age. The boolean flags are passed as they stand.
        drawCertificadoPage(canvas, 595, 842, ana, fichaFromJson(workspace("fichas_clinicas")[0], 0),
            CertificadoEmpresaConfig(nombreEmpresa = "Óptica Visión Clara", profesional = "Dra. Elena Vásquez"),
            "18/12/2026", "41 años", "Ninguno", true, true, false)
        // Every text draw is collected in order. Each expected piece only needs to be contained in
        // some drawn line.
        val lines = shadowOf(canvas).let { c -> List(c.textHistoryCount) { c.getDrawnTextEvent(it).text } }
        for (line in listOf("ÓPTICA VISIÓN CLARA", "CERTIFICADO DE SALUD VISUAL", "Ana María Torres", "41 años",
                "Miopía con astigmatismo", "Dra. Elena Vásquez")) {
            // The expected text doubles as the failure message, so a failure names the missing
            // line.
            assertTrue(line, lines.any { it.contains(line) })
        }
    }
}
