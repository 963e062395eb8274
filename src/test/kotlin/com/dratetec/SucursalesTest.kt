/*
 * Covers the branch list against the test backend: a licence the server refuses, creating,
 * renaming and deleting branches, the staff view, staff account management, and loading from cache
 * when the server is unreachable. Most tests save a signed-in session through the backend rule and
 * then launch MainActivity. The creation test instead calls the creation action directly with its
 * own state holders. workspaces reads the server's workspace records with an admin token, so
 * assertions see what the app wrote.
 */
package com.dratetec

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SucursalesTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val providers = StartupProvidersRule()

    @get:Rule(order = 2)
    val rule = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE)
    /**
     * Logs in once per test instance, on first use, and is used only for the test's own server
     * reads.
     */
    private val adminToken by lazy { backend.login("users", "admin@dratetec.test", "Admin1234").getString("token") }

    private fun waitForText(text: String) = rule.waitForText(text)

    /**
     * Maps each workspace record id to its sucursal_id, which holds the branch name, for example
     * wsmatriz0000001 to Matriz.
     */
    private fun workspaces() =
        backend.api("GET", "/api/collections/app_workspace/records?fields=id,sucursal_id", token = adminToken).getJSONArray("items")
            .let { items -> (0 until items.length()).associate { items.getJSONObject(it).getString("id") to items.getJSONObject(it).getString("sucursal_id") } }

    /**
     * The session is saved before launch so the activity starts signed in; the value returned by
     * the save is ignored.
     */
    private fun startAsAdmin() = backend.saveSignedInSession("users", "admin@dratetec.test", "Admin1234")
        .let { ActivityScenario.launch(MainActivity::class.java) }

    @Test
    fun branchesOfTheLicenceAreListedAndTheRefusingLicenceServerKeepsThemClosed() {
        startAsAdmin().use {
            waitForText("Norte")
            // With no licence data, opening Matriz is refused and no active workspace is stored.
            waitForText("Licencia: SIN DATOS")
            waitForText("Matriz")
            rule.onNodeWithText("Matriz").performClick()
            waitForText("Acceso bloqueado: la licencia no está activa. Renueva o regulariza la licencia antes de entrar.")
            assertNull(prefs.getString("active_workspace_id", null))
            waitForText("Sucursales")

            waitForText("Crear sucursal")
            rule.onNodeWithText("Crear sucursal").performClick()
            // Creating a branch is refused for the same reason.
            waitForText("No se pueden crear sucursales: la licencia no está activa.")
        }
    }

    @Test
    fun createBehindTheLicenceCheckRefusesAnEmptyNameAndAddsANamedBranch() = runBlocking {
        backend.saveSignedInSession("users", "admin@dratetec.test", "Admin1234")
        val message = mutableStateOf("")
        val isError = mutableStateOf(false)
        val showDialog = mutableStateOf(true)
        // Every call shares message, isError and showDialog, so the results can be read after it
        // returns; the other state holders are new for each call.
        val create: suspend (String) -> Unit = { nombre ->
            crearSucursalAction(
                prefs.getString("pb_token", "")!!, nombre, "admin@dratetec.test", mutableStateOf(false), message, isError,
                mutableStateOf(LicenseAccessState()), prefs, mutableStateOf("Óptica Visión Clara"), showDialog, mutableIntStateOf(0)
            )
        }
        // A whitespace-only name counts as empty.
        create("  ")
        assertEquals("Ingrese el nombre de la sucursal." to true, message.value to isError.value)
        create("Sur")
        assertEquals("Sucursal “Sur” creada correctamente." to false, message.value to isError.value)
        // A successful creation closes the dialog.
        assertEquals(false, showDialog.value)
        // The server now holds three branches; the names are sorted because record order is not
        // what is being checked.
        assertEquals(listOf("Matriz", "Norte", "Sur"), workspaces().values.sorted())
        // Creating the same name again is rejected as a duplicate.
        create("Sur")
        assertEquals("Ya existe una sucursal llamada “Sur”." to true, message.value to isError.value)
    }

    @Test
    fun renameMovesTheBranchAndItsStaffAndDeleteRemovesIt() {
        startAsAdmin().use {
            waitForText("Norte")
            waitForText("Matriz")
            // The first Editar button belongs to Matriz, as the rename message confirms.
            rule.onAllNodesWithText("Editar")[0].performClick()
            rule.onNode(hasSetTextAction()).performTextReplacement("Centro")
            rule.onNodeWithText("Guardar").performClick()
            waitForText("Sucursal “Matriz” renombrada a “Centro”.")
            assertEquals("Centro", workspaces()["wsmatriz0000001"])
            // The staff member assigned to Matriz is moved to Centro along with the branch.
            val staff = backend.api("GET", "/api/collections/app_staff/records/staff0000000001", token = adminToken)
            assertEquals("Centro", staff.getString("sucursal_id"))

            waitForText("Norte")
            // The last Eliminar node is Norte's button; the confirmation that follows has its own
            // label.
            rule.onAllNodesWithText("Eliminar").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
            rule.onNodeWithText("Sí, eliminar").performClick()
            waitForText("Sucursal “Norte” eliminada.")
            assertEquals(mapOf("wsmatriz0000001" to "Centro"), workspaces())
            rule.onNodeWithText("Norte").assertDoesNotExist()
        }
    }

    @Test
    fun staffSeeOnlyTheirBranchWithoutManagementAndLogoutStartsAtLogin() {
        // The session here is for an app_staff account rather than a users account.
        backend.saveSignedInSession("app_staff", "vendedor@dratetec.test", "Staff1234")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Matriz")
            rule.onNodeWithText("Norte").assertDoesNotExist()
            rule.onNodeWithText("Crear sucursal").assertDoesNotExist()
            rule.onNodeWithText("Editar").assertDoesNotExist()
            rule.onNodeWithText("Gestionar personal").assertDoesNotExist()

            waitForText("Cerrar sesión")
            rule.onNodeWithText("Cerrar sesión").performClick()
            // Logout lands on the login screen, and a fresh launch stays there.
            waitForText("Continuar")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Continuar").assertExists()
        }
    }

    @Test
    fun staffManagerAddsAnAccountWithTheCorporateDomainAndDeletesItWithTheAdminPassword() {
        startAsAdmin().use {
            waitForText("Norte")
            waitForText("Gestionar personal")
            rule.onNodeWithText("Gestionar personal").performClick()
            rule.onNodeWithText("Configurar dominio ahora").performClick()
            rule.onNode(hasSetTextAction()).performTextReplacement("@visionclara.test")
            rule.onNodeWithText("Guardar dominio").performClick()
            // The domain is kept locally because the server has no record of the licence.
            waitForText("Dominio guardado localmente. No se encontró la licencia en PocketBase.")
            waitForText("@visionclara.test")

            waitForText("Agregar personal")
            rule.onNodeWithText("Agregar personal").performClick()
            val fields = rule.onAllNodes(hasSetTextAction())
            fields[0].performTextReplacement("Ana Paz")
            fields[1].performTextReplacement("ana")
            fields[4].performTextReplacement("Clave1234")
            rule.onNodeWithText("Guardar").performClick()
            waitForText("Usuario corporativo creado: ana@visionclara.test")
            // Logging in with the new account shows it exists on the server.
            backend.login("app_staff", "ana@visionclara.test", "Clave1234")

            waitForText("Ana Paz")
            // The first Eliminar is on Ana Paz's row, and the dialog asks for the admin password.
            rule.onAllNodesWithText("Eliminar")[0].performClick()
            rule.onNode(hasSetTextAction()).performTextReplacement("Wrong1234")
            // The dialog's confirm button has the same label and is the last matching node.
            rule.onAllNodesWithText("Eliminar").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
            waitForText("Contraseña de administrador incorrecta.")
            rule.onNode(hasSetTextAction()).performTextReplacement("Admin1234")
            rule.onAllNodesWithText("Eliminar").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
            waitForText("Empleado eliminado correctamente.")
            val left = backend.api("GET", "/api/collections/app_staff/records", token = adminToken).getJSONArray("items")
            // Only the staff account present from the start remains.
            assertEquals(listOf("vendedor@dratetec.test"), (0 until left.length()).map { left.getJSONObject(it).getString("email") })
        }
    }

    @Test
    fun unreachableServerShowsTheErrorCardWhoseRetryLoadsAndLaterLoadsComeFromTheCache() {
        // The rule's server URL is saved so it can be restored for the retry.
        val server = System.getProperty("dratetec.backend.url")
        System.setProperty("dratetec.backend.url", "http://127.0.0.1:9")
        startAsAdmin().use {
            waitForText("No se pudieron cargar las sucursales. Revise la conexión e intente de nuevo.")
            System.setProperty("dratetec.backend.url", server)
            rule.onNodeWithText("Reintentar").performClick()
            waitForText("Norte")

            System.setProperty("dratetec.backend.url", "http://127.0.0.1:9")
            // With the server unreachable again, a refresh falls back to the saved list, which is
            // labelled as offline data and still shows Norte.
            waitForText("Actualizar lista")
            rule.onNodeWithText("Actualizar lista").performClick()
            waitForText("Óptica Visión Clara · sin conexión, datos guardados")
            waitForText("Norte")
        }
    }
}
