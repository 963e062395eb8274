/*
 * Checks which screen MainActivity opens on, given what an earlier online login left in storage.
 * saveLoggedInSession writes the token and mobile licence fields to the session preferences and
 * saves the offline access; it has to run before the activity is launched. Each launch is closed
 * before the next one starts, so the second launch sees only what the first left behind.
 */
package com.dratetec

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SessionStartTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val providers = StartupProvidersRule()

    @get:Rule(order = 2)
    val rule = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** What a successful online login writes: the session, its mobile licence, and the offline access. */
    private fun saveLoggedInSession(mobileExpiry: LocalDate) {
        // An annual mobile licence lasting 365 days, whose expiry is stored as an ISO date string.
        val result = LoginResult(
            success = true, token = "token", collection = "users", userId = "admin0000000001",
            email = "admin@dratetec.test", licenseKey = "DRT-DEMO-2026-0001",
            deviceMovilType = "anual", durationMovil = 365, mobileExpiryDate = mobileExpiry.toString()
        )
        context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE).edit()
            .putString("pb_token", result.token)
            .putString("device_movil_type", result.deviceMovilType)
            .putString("mobile_expiry_date", result.mobileExpiryDate)
            .apply()
        OfflineSessionManager.saveOfflineAccess(context, result.email, "Admin1234", result)
    }

    @Test
    fun savedSessionOpensOnSucursalesUntilLogout() {
        saveLoggedInSession(LocalDate.now().plusDays(30))
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Sucursales").assertExists()
            // Logging out during the first launch clears the session, so the second launch starts
            // on login.
            LogoutAndBackAction(context) {}.invoke()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Continuar").assertExists()
        }
    }

    @Test
    fun expiredStoredMobileLicenceOpensOnLoginWithItsMessage() {
        // Using yesterday's date means the licence has just expired.
        val expiry = LocalDate.now().minusDays(1)
        saveLoggedInSession(expiry)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The message shows the expiry as day/month/year, so the same pattern is used to build
            // the expected text.
            val date = expiry.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
            rule.onNodeWithText("La licencia móvil anual venció el $date. Conecte internet y renueve la licencia.").assertExists()
            rule.onNodeWithText("Continuar").assertExists()
        }
    }
}
