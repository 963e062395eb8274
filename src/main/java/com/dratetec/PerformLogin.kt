/*
 * Tries an online login first and falls back to cached offline credentials when that fails for
 * network reasons. A successful online login saves offline access and the remember-me choice. An
 * offline login also needs a valid stored mobile license.
 */
package com.dratetec

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

suspend fun performLogin(
    context: Context,
    sharedPreferences: SharedPreferences,
    onLoginSuccess: () -> Unit,

    email: MutableState<String>,
    password: MutableState<String>,
    authLoading: MutableState<Boolean>,
    rememberMe: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    val result = loginPocketBaseDetailed(email.value, password.value, context)
    // Loading is switched off before any branching, so every outcome leaves it off.
    authLoading.value = false

    if (result.success) {
        OfflineSessionManager.saveOfflineAccess(
            context = context,
            email = email.value,
            password = password.value,
            result = result
        )

        with(sharedPreferences.edit()) {
            if (rememberMe.value) {
                putString("email", email.value.trim())
                // The password is removed in both branches, and remembering keeps only the trimmed
                // email.
                remove("password")
                putBoolean("rememberMe", true)
            } else {
                remove("password")
                putBoolean("rememberMe", false)
            }
            apply()
        }
        onLoginSuccess()
        return
    }

    val hasInternet = hasUsableInternet(context)
    val networkProblem = isNetworkFailureMessage(result.message)

    // The server was reachable and rejected the login, so the offline fallback is skipped.
    if (hasInternet && !networkProblem) {
        errorMessage.value = result.message.ifBlank { "Correo o contraseña incorrectos." }
        return
    }

    val offline = OfflineSessionManager.tryOfflineLogin(
        context = context,
        email = email.value,
        password = password.value
    )

    if (offline.success) {
        // An expired stored license blocks offline login even when the credentials match.
        if (isStoredMobileLicenseStillValid(context)) {
            errorMessage.value = offline.message
            onLoginSuccess()
        } else {
            errorMessage.value = storedMobileLicenseErrorMessage(context)
        }
    } else {
        // The online error wins when there is internet, then the offline error, then a generic
        // hint.
        errorMessage.value = when {
            hasInternet && result.message.isNotBlank() -> result.message
            offline.message.isNotBlank() -> offline.message
            else -> "No se pudo conectar. Inicia sesión con internet una vez para activar el modo offline."
        }
    }
}
