/*
 * Launches MainActivity on a fresh install and checks that the login screen's Continuar button
 * becomes enabled only after both the email and the password fields have text.
 */
package com.dratetec

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartupTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val providers = StartupProvidersRule()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallStartsOnLoginAndContinuarNeedsEmailAndPassword() {
        rule.onNodeWithText("Recordar acceso").assertExists()
        val continuar = rule.onNodeWithText("Continuar")
        continuar.assertIsNotEnabled()
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("admin@dratetec.test")
        // An email alone is not enough to enable the button.
        continuar.assertIsNotEnabled()
        fields[1].performTextInput("Admin1234")
        continuar.assertIsEnabled()
    }
}
