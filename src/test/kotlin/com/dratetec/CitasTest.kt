/*
 * Robolectric Compose tests of the appointments screen against the seeded Matriz workspace. They
 * cover date ordering, search and status filtering, retrying a failed load that holds two
 * appointments with one id, creating an appointment, advancing and cancelling status, and a save
 * the server refuses. openCitas saves a session in the Matriz branch, launches MainActivity, swaps
 * its content for CitasScreen and waits for a known patient before running the body; it then
 * returns the token. Server state is read back through workspaceRecord and cita(), which picks an
 * appointment out of the record's citas array by id.
 */
package com.dratetec

import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp") // the whole agenda composed, no scrolling
class CitasTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val providers = StartupProvidersRule()

    @get:Rule(order = 2)
    val rule = createEmptyComposeRule()

    /**
     * Id of the workspace record holding the seeded appointments; every server read and write in
     * these tests uses it.
     */
    private val matriz = "wsmatriz0000001"

    /** Behind the saved session in the Matriz branch, opens the screen the dashboard's "citas" opens. */
    private fun openCitas(body: (token: String) -> Unit): String {
        val token = saveSessionInBranch(matriz, "Matriz")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { CitasScreen(onBack = {}) } }
            // Waiting for "Carlos Mendoza" ensures the agenda has loaded before the body runs.
            // use() closes the scenario when the body returns or throws.
            waitFor("Carlos Mendoza")
            body(token)
        }
        return token
    }

    /**
     * Polls for up to 15 seconds, since the agenda and its reloads arrive asynchronously.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches an editable node with label among its texts, so search and form fields are found by
     * their label.
     */
    private fun fill(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /**
     * Top edge in root coordinates; comparing these proves on-screen order, which works because
     * the tall screen keeps every card composed.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun cita(token: String, id: String): JSONObject {
        val citas = workspaceRecord(matriz, token).getJSONArray("citas")
        // first() throws when no appointment has that id, and with duplicate ids it returns the
        // earliest in the array.
        return (0 until citas.length()).map { citas.getJSONObject(it) }.first { it.getString("id") == id }
    }

    @Test
    fun theAgendaIsInDateOrderAndSearchAndTheStatusFilterNarrowIt() {
        openCitas {
            assertTrue(top("Ana María Torres") < top("Carlos Mendoza"))
            assertTrue(top("Carlos Mendoza") < top("Lucía Paredes"))
            rule.onNodeWithText("3 cita(s)").assertExists()
            // Only Carlos's appointment matches "presbicia", so the count drops from 3 to 1.
            fill("Buscar", "presbicia")
            rule.onNodeWithText("1 cita(s)").assertExists()
            rule.onNodeWithText("Carlos Mendoza").assertExists()
            rule.onNodeWithText("Ana María Torres").assertDoesNotExist()
            // Clearing the search brings all three back before the status filter applies. The
            // filter then leaves two and drops Ana.
            fill("Buscar", "")
            rule.onAllNodesWithText("Pendiente").onFirst().performClick() // the filter chip
            rule.onNodeWithText("2 cita(s)").assertExists()
            rule.onNodeWithText("Ana María Torres").assertDoesNotExist()
        }
    }

    @Test
    fun aFailedLoadOffersARetryAndTwoAppointmentsSharingAnIdAreBothListed() {
        // The session is saved before launch so its token can add a duplicate to the server first.
        val token = saveSessionInBranch(matriz, "Matriz")
        // Another device stored a second appointment under CIT-2003.
        val citas = workspaceRecord(matriz, token).getJSONArray("citas")
        // Copies the third appointment, keeping its id, and changes only the patient name so both
        // entries can be told apart on screen.
        citas.put(JSONObject(citas.getJSONObject(2).toString()).put("pacNombre", "Lucía Paredes Mora"))
        backend.api("PATCH", "/api/collections/app_workspace/records/$matriz", JSONObject().put("citas", citas), token)
        // No server answers on this local port, so the first load fails and the retry button
        // appears.
        System.setProperty("dratetec.backend.url", "http://127.0.0.1:1")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { CitasScreen(onBack = {}) } }
            waitFor("No se pudo cargar la agenda.")
            // The URL is restored before "Reintentar", so the reload succeeds and shows four
            // appointments, the duplicate included.
            System.setProperty("dratetec.backend.url", backend.server.baseUrl())
            rule.onNodeWithText("Reintentar").performClick()
            waitFor("Lucía Paredes Mora")
            rule.onNodeWithText("4 cita(s)").assertExists()
        }
    }

    @Test
    fun aNewAppointmentAppearsAndReachesTheServerPending() {
        val token = openCitas {
            // The floating "Nueva cita" button, the screen's last button (its label carries no semantics).
            rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).onLast().performClick()
            fill("Paciente", "Lucía")
            // Choosing the suggested patient also fills the document number that is checked on the
            // server below.
            rule.onNodeWithText("Lucía Paredes • 0923456780").performClick()
            fill("Fecha", "2026-12-30")
            fill("Hora", "11:15")
            fill("Motivo", "Control anual")
            rule.onNodeWithText("Guardar cita").performClick()
            // The new card shows its date and time once saved, and the count rises from 3 to 4.
            waitFor("2026-12-30 • 11:15")
            rule.onNodeWithText("4 cita(s)").assertExists()
        }
        // The new appointment is expected first in the server's citas array.
        val nueva = workspaceRecord(matriz, token).getJSONArray("citas").getJSONObject(0)
        // The generated id is CIT followed by four digits.
        assertTrue(nueva.getString("id").matches(Regex("CIT-\\d{4}")))
        assertEquals("Pendiente", nueva.getString("estado"))
        assertEquals("0923456780", nueva.getString("pacDoc"))
        assertEquals("Control anual", nueva.getString("motivo"))
    }

    @Test
    fun advancingAPendingOneConfirmsItAndCancellingMarksItCancelled() {
        openCitas { token ->
            fill("Buscar", "Carlos")
            rule.onNodeWithText("Avanzar estado").performClick()
            // Advancing his Pendiente appointment must store Confirmada on the server within 15
            // seconds.
            rule.waitUntil(15_000) { cita(token, "CIT-2002").getString("estado") == "Confirmada" }
            // The agenda has reloaded once Carlos's card shows his new state beside the filter chip.
            rule.waitUntil(15_000) { rule.onAllNodesWithText("Confirmada").fetchSemanticsNodes().size == 2 }
            fill("Buscar", "Lucía")
            waitFor("Lucía Paredes")
            // Cancelling Lucía's appointment must store Cancelada for CIT-2003.
            rule.onNodeWithText("Cancelar cita").performClick()
            rule.waitUntil(15_000) { cita(token, "CIT-2003").getString("estado") == "Cancelada" }
        }
    }

    @Test
    fun aSaveTheServerRefusesShowsItsMessage() {
        openCitas {
            // The selected branch's record is gone from the server by the time the user saves.
            saveActiveSucursal(ApplicationProvider.getApplicationContext(),
                Sucursal("wsborrado000001", "Óptica Visión Clara", "Sur", "admin@dratetec.test", 0, 0.0))
            // The card is found again by search after the branch switch, and advancing it now
            // shows the save error.
            fill("Buscar", "Carlos")
            rule.onNodeWithText("Avanzar estado").performClick()
            waitFor("No se pudo guardar la cita.")
            // Opening the editor clears the error message. Saving from the form fails the same way
            // and leaves the "Editar cita" form open.
            rule.onNodeWithText("Editar").performClick()
            rule.onNodeWithText("No se pudo guardar la cita.").assertDoesNotExist()
            rule.onNodeWithText("Guardar cita").performClick()
            waitFor("No se pudo guardar la cita.")
            rule.onNodeWithText("Editar cita").assertExists()
        }
    }
}
