/*
 * Exercises one branch's finance screen against the test backend: its summary totals, expenses,
 * point of sale and receivables, plus the repository calls behind sales and stock changes. Each UI
 * test saves a session bound to a workspace and branch, then launches the activity. It swaps the
 * activity's content for the finance screen and runs its checks while the activity is alive.
 * Afterwards it reads the workspace record over HTTP with the returned token. Two tests skip the
 * UI: one calls the checkout action with a scope whose executor only records tasks. The other
 * calls the repository directly to see that stock changes start from stored values.
 */
package com.dratetec

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp") // the whole list composed, no scrolling
class FinanzasTest {
    /**
     * The backend rule is outermost, so it starts before the providers and compose rules and stops
     * after them.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val providers = StartupProvidersRule()

    @get:Rule(order = 2)
    val rule = createEmptyComposeRule()

    /**
     * Workspace id of the main branch, which most tests work in.
     */
    private val matriz = "wsmatriz0000001"

    /** Behind the saved session in [workspaceId]'s branch, opens the screen the dashboard's "finanzas" opens. */
    private fun openFinanzas(workspaceId: String, sucursalId: String, body: () -> Unit): String {
        // The session is saved before launch so the screen loads this branch's data on its first
        // read.
        val token = saveSessionInBranch(workspaceId, sucursalId)
        // use closes the scenario after body, so every UI check must run inside body. The returned
        // token serves the server reads made afterwards.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { FinanzasScreen(onBack = {}) } }
            waitFor("Resumen financiero")
            body()
        }
        return token
    }

    /**
     * Exact text match, so an amount such as $45.00 must be a node's whole text.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** The floating checkout button, the screen's last button (its "Cobrar" label carries no semantics). */
    private fun checkout() = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).onLast()

    /**
     * Replaces the whole field, found by its label among editable nodes. It does no scrolling and
     * relies on the tall screen qualifier.
     */
    private fun fill(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    @Test
    fun summaryAndMovementsAreTheSelectedBranchs() {
        // Norte is not the first record, so this fails when the module reads another branch.
        openFinanzas("wsnorte00000001", "Norte") {
            // ingresos, utilidad and the one movement
            assertEquals(3, rule.onAllNodesWithText("$40.00").fetchSemanticsNodes().size)
            rule.onNodeWithText("$0.00").assertExists() // egresos
            rule.onNodeWithText("$50.00").assertExists() // por cobrar
            // Only this branch's movements are listed, and the expense checked below must not
            // appear here.
            rule.onNodeWithText("💰 Abono Inicial - Orden ORD-2001").assertExists()
            rule.onNodeWithText("Pago de luz").assertDoesNotExist()
        }
    }

    @Test
    fun anExpenseNeedsAnAmountAndReachesTheServer() {
        val token = openFinanzas(matriz, "Matriz") {
            rule.onNodeWithText("+ Gasto").performClick()
            fill("Descripción", "Insumos de limpieza")
            // With a description but no amount, saving stays disabled.
            rule.onNodeWithText("Guardar").assertIsNotEnabled()
            // A comma decimal is accepted: 12,5 is stored as 12.5.
            fill("Monto", "12,5")
            rule.onNodeWithText("Guardar").assertIsEnabled().performClick()
            waitFor("$45.00") // egresos 32.50 + 12.50
            // The expense dialog closes after a successful save.
            rule.onNodeWithText("Registrar gasto").assertDoesNotExist()
            rule.onNodeWithText("Insumos de limpieza").assertExists()
        }
        // The new movement is the first entry of the array, so new movements go to the front.
        val mov = workspaceRecord(matriz, token).getJSONArray("transacciones").getJSONObject(0)
        assertEquals("Insumos de limpieza", mov.getString("desc"))
        assertEquals("Egreso", mov.getString("tipo"))
        assertEquals(12.5, mov.getDouble("monto"), 0.0)
    }

    @Test
    fun anExpenseTheServerRefusesKeepsTheFormWithItsMessage() {
        openFinanzas(matriz, "Matriz") {
            // The selected branch's record is gone from the server by the time the user saves.
            saveActiveSucursal(ApplicationProvider.getApplicationContext(),
                Sucursal("wsborrado000001", "Óptica Visión Clara", "Sur", "admin@dratetec.test", 0, 0.0))
            rule.onNodeWithText("+ Gasto").performClick()
            fill("Descripción", "Arriendo")
            fill("Monto", "300")
            rule.onNodeWithText("Guardar").performClick()
            waitFor("No se pudo registrar el gasto.")
            // On failure, the dialog stays open and shows the message.
            rule.onNodeWithText("Registrar gasto").assertExists()
        }
    }

    @Test
    fun aSaleOfTwoProductsLowersBothStocksAndAddsOneIncome() {
        val token = openFinanzas(matriz, "Matriz") {
            rule.onNodeWithText("POS").performClick()
            // Two of the first product plus three contact lenses make a cart total of 245.
            fill("Producto", "arm-001")
            fill("Cant.", "2")
            rule.onNodeWithText("Agregar al carrito").performClick()
            fill("Producto", "lente de contacto")
            fill("Cant.", "3")
            rule.onNodeWithText("Agregar al carrito").performClick()
            rule.onNodeWithText("$245.00").assertExists()
            // Checkout empties the cart once the sale is saved, and the empty-cart text is the
            // signal to stop waiting.
            checkout().performClick()
            waitFor("Sin productos en el carrito")
        }
        val record = workspaceRecord(matriz, token)
        val inventario = record.getJSONArray("inventario")
        // Each stock drops by the quantity sold: index 0 ends at 2 and index 2 at 9.
        assertEquals(2, inventario.getJSONObject(0).getInt("stock"))
        assertEquals(9, inventario.getJSONObject(2).getInt("stock"))
        val transacciones = record.getJSONArray("transacciones")
        // One income of 245 is added for the whole cart, at the front, not one per product.
        assertEquals(5, transacciones.length())
        assertEquals("Ingreso", transacciones.getJSONObject(0).getString("tipo"))
        assertEquals(245.0, transacciones.getJSONObject(0).getDouble("monto"), 0.0)
    }

    @Test
    fun aSaleWhileTheServerIsUnreachableKeepsTheCartAndShowsTheError() {
        openFinanzas(matriz, "Matriz") {
            rule.onNodeWithText("POS").performClick()
            fill("Producto", "arm-001")
            rule.onNodeWithText("Agregar al carrito").performClick()
            // The sale is then sent to a loopback port where nothing listens. The test relies on
            // the app reading this property when it sends.
            System.setProperty("dratetec.backend.url", "http://127.0.0.1:1")
            checkout().performClick()
            rule.waitUntil(15_000) {
                rule.onAllNodes(hasText("Failed to connect", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            // The cart is kept so the sale can be tried again.
            rule.onNodeWithText("Sin productos en el carrito").assertDoesNotExist()
        }
    }

    @Test
    fun receivablesListOnlyBalancesAndThePosRefusesWhatIsMissingOrOverTheStock() {
        openFinanzas(matriz, "Matriz") {
            // Receivables list orders with a pending balance, and the delivered order is left out.
            rule.onNodeWithText("Cobrar").performClick()
            rule.onNodeWithText("Orden ORD-1001 • En Laboratorio").assertExists()
            rule.onNodeWithText("Orden ORD-1000 • Entregado").assertDoesNotExist()

            rule.onNodeWithText("POS").performClick()
            // An unknown code adds nothing and shows the not-found message.
            fill("Producto", "XYZ-999")
            rule.onNodeWithText("Agregar al carrito").performClick()
            rule.onNodeWithText("Producto no encontrado.").assertExists()
            fill("Producto", "ARM-002")
            // Three exceeds the two in stock.
            fill("Cant.", "3")
            rule.onNodeWithText("Agregar al carrito").performClick()
            rule.onNodeWithText("Stock insuficiente. Disponible: 2.").assertExists()
            // What the cart already holds counts against the stock.
            fill("Cant.", "2")
            // Two fit. One more would make three against a stock of two, so it is refused.
            rule.onNodeWithText("Agregar al carrito").performClick()
            fill("Cant.", "1")
            rule.onNodeWithText("Agregar al carrito").performClick()
            rule.onNodeWithText("Stock insuficiente. Disponible: 2.").assertExists()
            // A blank field names no product.
            fill("Producto", "")
            rule.onNodeWithText("Agregar al carrito").performClick()
            rule.onNodeWithText("Producto no encontrado.").assertExists()
        }
    }

    @Test
    fun aSecondQuickTapOnCheckoutStartsNoSecondSale() {
        // The executor only stores each task, so the first sale's coroutine never runs and is
        // still in progress when the second call comes.
        val started = mutableListOf<Runnable>()
        val confirm = FinanzasConfirmSale(
            ApplicationProvider.getApplicationContext(), CoroutineScope(Executor { started += it }.asCoroutineDispatcher()),
            "token", mutableStateOf(false), mutableStateOf(null), mutableStateOf(emptyList()),
            mutableStateOf(""), mutableStateOf("1"), mutableIntStateOf(0)
        )
        // Two calls in a row, like a double tap. Only one task may have been dispatched.
        confirm()
        confirm()
        assertEquals(1, started.size)
    }

    @Test
    fun aStockAdjustmentStartsFromTheStoredStockNotTheLoadedCopy() {
        val token = saveSessionInBranch(matriz, "Matriz")
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The list was loaded with 4 frames; a sale has left 3 since.
        val loaded = runBlocking { AppWorkspaceRepository.fetchData(context, token) }.inventario[0]
        assertTrue(runBlocking { AppWorkspaceRepository.processVenta(context, token, listOf(loaded to 1)) })
        assertTrue(runBlocking { AppWorkspaceRepository.ajustarStock(context, token, loaded, 2, "Reposición") })
        // Worked case: 4 loaded, a sale of 1 leaves 3, and an adjustment of 2 gives 5. Adding to
        // the loaded copy would give 6.
        assertEquals(5, workspaceRecord(matriz, token).getJSONArray("inventario").getJSONObject(0).getInt("stock"))
    }
}
