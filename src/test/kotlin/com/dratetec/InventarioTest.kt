/*
 * Drives one branch's inventory screen against the test backend and checks both what the screen
 * shows and what the server's workspace record then holds. Each test first calls
 * openMatrizInventory, which logs in over HTTP to get a token and stores that token and the active
 * branch where the screen reads them. Only then does it set the content. The server helpers read
 * the Matriz workspace record with the same token, so they work only after openMatrizInventory has
 * run.
 */
package com.dratetec

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class InventarioTest {
    /**
     * JUnit treats the lowest order as the outermost rule, so the backend is up before the compose
     * host and the compose rule start, and it is torn down after them.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val host = ComposeHostRule()

    @get:Rule(order = 2)
    val rule = createComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Set by openMatrizInventory; because it is lateinit, reading it in serverWorkspace before
     * that call throws.
     */
    private lateinit var token: String

    /** What an online login (the server's token) and entering the Matriz branch write, then the screen. */
    private fun openMatrizInventory() {
        val login = JSONObject().put("identity", "admin@dratetec.test").put("password", "Admin1234")
        val auth = Request.Builder().url("${backend.server.baseUrl()}/api/collections/users/auth-with-password")
            .post(login.toString().toRequestBody("application/json".toMediaType())).build()
        // The token is kept here for the server checks and also written to the session preferences
        // that the screen reads.
        token = client.newCall(auth).execute().use { JSONObject(it.body!!.string()).getString("token") }
        context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE).edit().putString("pb_token", token).apply()
        saveActiveSucursal(
            context,
            Sucursal("wsmatriz0000001", "Óptica Visión Clara", "Matriz", "admin@dratetec.test", 3, 0.0, "DRT-DEMO-2026-0001")
        )
        // The content is set only after the session and branch are written, so the screen's first
        // load sees them.
        rule.setContent { InventarioScreen(onBack = {}) }
        // Waits up to 15 seconds for a known Matriz product, which marks the first load as
        // finished.
        waitForText("Armazón Oakley OX8046")
    }

    /**
     * Reads the Matriz workspace record straight from the server without going through the app, so
     * assertions see what was actually synced.
     */
    private fun serverWorkspace(): JSONObject {
        val request = Request.Builder().url("${backend.server.baseUrl()}/api/collections/app_workspace/records/wsmatriz0000001")
            .header("Authorization", "Bearer $token").build()
        return client.newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    private fun serverInventario(): JSONArray = serverWorkspace().getJSONArray("inventario")

    /**
     * Polls the semantics tree for an exact text match for up to 15 seconds; on timeout waitUntil
     * throws and the test fails.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Takes the first editable node as the search box, so it is only used while no form is open.
     */
    private fun search(text: String) = rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(text)

    /**
     * Opens the new-product form and fills code, name, stock 3 and price 120, finding each field
     * by its label text.
     */
    private fun saveNewProduct(cod: String, desc: String) {
        rule.onNodeWithText("Nuevo producto", useUnmergedTree = true).performClick()
        rule.onNode(hasSetTextAction() and hasText("Código")).performTextReplacement(cod)
        rule.onNode(hasSetTextAction() and hasText("Producto")).performTextReplacement(desc)
        rule.onNode(hasSetTextAction() and hasText("Stock")).performTextReplacement("3")
        rule.onNode(hasSetTextAction() and hasText("Precio")).performTextReplacement("120")
        rule.onNodeWithText("Guardar").performClick()
    }

    @Test
    fun listShowsTheBranchsProductsAndSearchNarrowsIt() {
        openMatrizInventory()
        rule.onNodeWithText("Armazón Ray-Ban RB5154").assertExists()
        // Prices are shown with a dollar sign and two decimals.
        rule.onNodeWithText("$830.00").assertExists()
        rule.onNodeWithText("Armazón infantil flexible").assertDoesNotExist()
        // The lowercase query still finds "Oakley", so matching ignores case; the count label then
        // reports the single match.
        search("oakley")
        rule.onNodeWithText("1 resultado(s)").assertExists()
        rule.onNodeWithText("Armazón Ray-Ban RB5154").assertDoesNotExist()
        rule.onNodeWithText("Armazón Oakley OX8046").assertExists()
    }

    @Test
    fun newProductSavedAppearsAndReachesTheServer() {
        openMatrizInventory()
        saveNewProduct("ARM-003", "Armazón Prada PR17")
        waitForText("Producto guardado y sincronizado.")
        rule.onNodeWithText("Armazón Prada PR17").assertExists()
        // The new product is placed first in the server's list, with the stock 3 and price 120
        // entered in the form.
        val first = serverInventario().getJSONObject(0)
        assertEquals(listOf("ARM-003", 3, 120.0), listOf(first.getString("cod"), first.getInt("stock"), first.getDouble("precio")))
        // Matriz starts with four products, as the offline test shows, so one save makes five.
        assertEquals(5, serverInventario().length())
    }

    @Test
    fun quickEntryRaisesTheStockByOneOnTheServer() {
        openMatrizInventory()
        // Searching by code leaves only the Oakley frame, so the single +1 button belongs to it.
        search("ARM-002")
        rule.onNodeWithText("+1").performClick()
        // The stock was 2 before the quick entry, and 2 + 1 gives the 3 shown here and stored at
        // index 1, where ARM-002 sits.
        waitForText("Stock: 3")
        assertEquals(3, serverInventario().getJSONObject(1).getInt("stock"))
        // The adjustment is also logged as the newest transaction, at the start of the array.
        val movimiento = serverWorkspace().getJSONArray("transacciones").getJSONObject(0)
        assertEquals("Ajuste Stock: Armazón Oakley OX8046 (+1) - Entrada rápida", movimiento.getString("desc"))
    }

    @Test
    fun offlineSaveIsKeptLocallyAsPendingAndSyncsBackOnline() {
        openMatrizInventory()
        // From here the app's requests go to an address it cannot reach, while the test's own
        // client still uses the rule's server.
        System.setProperty("dratetec.backend.url", "http://127.0.0.1:1")
        saveNewProduct("LEN-002", "Lente de contacto diario")
        waitForText("Producto guardado localmente. Se sincronizará al volver la conexión.")
        rule.onNodeWithText("Lente de contacto diario").assertExists()
        // The server still has four products, so the save stayed local.
        assertEquals(4, serverInventario().length())

        // Restoring the property lets the manual sync reach the server again.
        System.setProperty("dratetec.backend.url", backend.server.baseUrl())
        rule.onNodeWithText("Sincronizar ahora").performClick()
        waitForText("Inventario guardado y sincronizado.")
        assertEquals("LEN-002", serverInventario().getJSONObject(0).getString("cod"))
    }

    @Test
    fun deleteAfterConfirmingRemovesTheProduct() {
        openMatrizInventory()
        search("LEN-001")
        // The first click hits the row's trash icon; the second hits the dialog's confirm button,
        // whose text is the same word.
        rule.onNodeWithContentDescription("Eliminar").performClick()
        rule.onNodeWithText("Eliminar").performClick()
        waitForText("Producto eliminado y sincronizado.")
        rule.onNodeWithText("Lente de contacto mensual").assertDoesNotExist()
        val cods = serverInventario().let { inv -> (0 until inv.length()).map { inv.getJSONObject(it).getString("cod") } }
        // The remaining three products keep their order on the server.
        assertEquals(listOf("ARM-001", "ARM-002", "ACC-001"), cods)
    }
}
