/*
 * Tests the staff management screen as an administrator, against the test backend. Each test saves
 * a signed-in session and launches the activity with the screen as its content. It waits for the
 * seeded staff member before acting. Server state is then read from the staff collection with an
 * administrator token. The helpers find fields by label, wait for text before clicking its first
 * match, and set the corporate domain from which new staff emails are built.
 */
package com.dratetec

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GestionUsuariosTest {
    /**
     * The backend rule is outermost, so it is running before the other rules and before any login.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val providers = StartupProvidersRule()

    @get:Rule(order = 2)
    val rule = createEmptyComposeRule()

    /**
     * Lazy, so the login happens on first use, after the backend rule has started.
     */
    private val adminToken by lazy { backend.login("users", "admin@dratetec.test", "Admin1234").getString("token") }

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    private fun domain(value: String) {
        // Waits for the domain section before typing into it.
        rule.waitForText("Dominio corporativo")
        field("Dominio (ej. @mioptica.com)").performTextReplacement(value)
    }

    private fun click(text: String) {
        rule.waitForText(text)
        // Takes the first match because a label can repeat, for example on a list button and a
        // dialog button.
        rule.onAllNodesWithText(text)[0].performScrollTo().performClick()
    }

    /**
     * Reads every staff record with the administrator's token and turns each item into a
     * JSONObject.
     */
    private fun staff(): List<JSONObject> =
        backend.api("GET", "/api/collections/app_staff/records", token = adminToken).getJSONArray("items")
            .let { items -> (0 until items.length()).map { items.getJSONObject(it) } }

    /** Signed in as the administrator, the users screen as the dashboard's "usuarios" entry opens it. */
    private fun openUsuarios(block: () -> Unit) {
        // The session must exist before launch so the screen loads as this administrator.
        backend.saveSignedInSession("users", "admin@dratetec.test", "Admin1234")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { GestionUsuariosScreen(onBack = {}) } }
            rule.waitForText("Valeria Ruiz")
            block()
        }
    }

    @Test
    fun staffOfTheLicenceAreListedAndSearchNarrowsThem() {
        // A second staff member is created directly on the server, in branch Norte under the same
        // licence, so the list shows two.
        backend.api(
            "POST", "/api/collections/app_staff/records", token = adminToken,
            body = JSONObject().put("email", "luis@dratetec.test").put("password", "Luis12345").put("staff_name", "Luis Mora")
                .put("license_key", "DRT-DEMO-2026-0001").put("role", "Administrador").put("sucursal_id", "Norte")
        )
        openUsuarios {
            rule.waitForText("Luis Mora")
            rule.waitForText("2 usuario(s) encontrado(s)")
            // The search ignores case, so lowercase norte matches the branch Norte.
            field("Buscar por nombre, correo, rol o sucursal").performTextReplacement("norte")
            rule.waitForText("1 usuario(s) encontrado(s)")
            rule.onNodeWithText("Valeria Ruiz").assertDoesNotExist()
            rule.waitForText("Luis Mora")
        }
    }

    @Test
    fun domainChecksAndAddingStaffChecksThePasswordThenCreatesAnAccountThatLogsIn() {
        openUsuarios {
            // A generic domain is refused before anything is saved.
            domain("@optica.com")
            click("Guardar dominio")
            rule.waitForText("Configure un dominio propio. No use @optica.com.")
            domain("@visionclara.test")
            click("Guardar dominio")
            // The domain is kept on the device even though the licence lookup on the server found
            // nothing.
            rule.waitForText("Dominio guardado localmente. No se encontró la licencia en PocketBase.")

            click("Agregar usuario")
            rule.waitForText("Nuevo usuario del personal")
            field("Nombre").performTextReplacement("Ana Paz")
            // The username is lowercased and joined with the saved domain to form the new
            // account's email.
            field("Usuario").performTextReplacement("Ana")
            // Five characters, under the minimum of eight.
            field("Contraseña").performTextReplacement("12345")
            click("Crear")
            rule.waitForText("La contraseña debe tener al menos 8 caracteres.")
            field("Contraseña").performTextReplacement("Clave1234")
            click("Crear")
            rule.waitForText("Usuario corporativo creado: ana@visionclara.test")
            // Logging in with the new account checks that it exists on the server, not only on
            // screen.
            backend.login("app_staff", "ana@visionclara.test", "Clave1234")
        }
    }

    @Test
    fun editChangesTheNameOnTheServer() {
        openUsuarios {
            // Sets the domain to match the existing staff email before editing.
            domain("@dratetec.test")
            rule.waitForText("Valeria Ruiz")
            click("Editar")
            rule.waitForText("Editar personal")
            field("Nombre").performTextReplacement("Valeria Ruiz Gómez")
            click("Guardar")
            rule.waitForText("Personal actualizado correctamente.")
            // single also checks that editing added no record, and the email must be unchanged.
            assertEquals("Valeria Ruiz Gómez", staff().single().getString("staff_name"))
            assertEquals("vendedor@dratetec.test", staff().single().getString("email"))
        }
    }

    @Test
    fun deleteNeedsTheAdministratorsPassword() {
        openUsuarios {
            // The first click opens the confirmation, and the later clicks submit it.
            click("Eliminar")
            field("Contraseña del administrador").performTextReplacement("Wrong1234")
            click("Eliminar")
            rule.waitForText("Contraseña de administrador incorrecta.")
            // A wrong password removes nothing.
            assertEquals(1, staff().size)
            field("Contraseña del administrador").performTextReplacement("Admin1234")
            click("Eliminar")
            rule.waitForText("Empleado eliminado correctamente.")
            assertEquals(0, staff().size)
        }
    }
}
