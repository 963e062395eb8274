/*
 * Creates a branch through crearSucursalPocketBase and reflects the outcome in shared Compose
 * state, using the same busy flag, message and reload counter sequence as the staff action.
 */
package com.dratetec

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun crearSucursalAction(
    token: String,
    nombre: String,
    userEmail: String,
    isCreating: MutableState<Boolean>,
    actionMessage: MutableState<String>,
    actionIsError: MutableState<Boolean>,
    licenseState: MutableState<LicenseAccessState>,
    prefs: SharedPreferences,
    displayName: MutableState<String>,
    showCreateDialog: MutableState<Boolean>,
    reloadKey: MutableIntState
) {
    isCreating.value = true
    actionMessage.value = ""
    actionIsError.value = false

    // Uses the license state's key, or the session_license_key preference when that key is blank.
    val licenseKey = licenseState.value.licenseKey.ifBlank {
        prefs.getString("session_license_key", "").orEmpty()
    }
    val result = crearSucursalPocketBase(
        token = token,
        licenseKey = licenseKey,
        nombreSucursal = nombre,
        displayName = displayName.value,
        userEmail = userEmail
    )

    isCreating.value = false

    if (result.ok) {
        showCreateDialog.value = false
        actionMessage.value = result.message
        actionIsError.value = false
        reloadKey.intValue++  // Refrescar lista
    } else {
        actionMessage.value = result.message
        actionIsError.value = true
    }
}
