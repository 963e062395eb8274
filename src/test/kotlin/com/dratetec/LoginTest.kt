/*
 * Runs the real activity through its login form against the test backend. It covers two paths: the
 * online one, where credentials are checked and the device-status step then stops the login, and
 * the offline one, where a previously saved access is used. setValidatedInternet picks the path
 * and is called before the form is submitted.
 */
package com.dratetec

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val providers = StartupProvidersRule()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The email is the first editable node and the password the second; the button is scrolled
     * into view before it is clicked.
     */
    private fun login(email: String, password: String) {
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement(email)
        fields[1].performTextReplacement(password)
        rule.onNodeWithText("Continuar").performScrollTo().performClick()
    }

    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun onlineLoginTriesUsersThenAppStaffAndTheRefusingLicenceServerStopsIt() {
        setValidatedInternet(true)
        login("admin@dratetec.test", "Wrong1234")
        // A wrong password gives the credential error and leaves the form usable for the next
        // attempt.
        waitForText("Correo o contraseña incorrectos.")

        login("admin@dratetec.test", "Admin1234")
        // Correct admin credentials pass authentication, so the failure moves on to the
        // device-status read.
        waitForText("No se pudo leer el estado del dispositivo. Error del servidor.")

        // The staff account reaches the same error, which shows it also authenticates, and the
        // login screen stays open.
        login("vendedor@dratetec.test", "Staff1234")
        waitForText("No se pudo leer el estado del dispositivo. Error del servidor.")
        rule.onNodeWithText("Continuar").assertExists()
    }

    @Test
    fun withoutValidatedInternetLoginFallsBackToTheSavedOfflineAccess() {
        setValidatedInternet(false)
        val context = ApplicationProvider.getApplicationContext<Context>()
        // What an earlier successful online login stored.
        OfflineSessionManager.saveOfflineAccess(
            context, "admin@dratetec.test", "Admin1234",
            LoginResult(success = true, collection = "users", userId = "admin0000000001", email = "admin@dratetec.test", licenseKey = "DRT-DEMO-2026-0001")
        )

        // With offline access saved for the admin, a different password is rejected locally.
        login("admin@dratetec.test", "Wrong1234")
        waitForText("Contraseña incorrecta para modo offline.")

        login("admin@dratetec.test", "Admin1234")
        // The saved password opens the branch list without contacting the server.
        waitForText("Sucursales")
    }
}
