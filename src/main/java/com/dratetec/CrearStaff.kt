/*
 * Runs the staff-creation request behind a dialog and mirrors its progress in Compose state: it
 * sets the busy flag, clears the old message, resolves a license key and awaits
 * crearStaffPocketBase. On success it closes the dialog and bumps the reload counter; on failure
 * it keeps the dialog open and shows the error.
 */
package com.dratetec

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// ─────────────────────────────────────────────
// Lógica de creación de miembro del staff
// ─────────────────────────────────────────────

suspend fun crearStaffAction(
    token: String,
    nombre: String,
    usuario: String,
    rolStaff: String,
    sucursalAsignada: String,
    password: String,
    pin: String,
    isCreatingStaff: MutableState<Boolean>,
    actionMessage: MutableState<String>,
    actionIsError: MutableState<Boolean>,
    licenseState: MutableState<LicenseAccessState>,
    prefs: SharedPreferences,
    showCreateStaffDialog: MutableState<Boolean>,
    reloadKey: MutableIntState
) {
    isCreatingStaff.value = true
    // Clearing the message first stops a previous result from showing while this request is
    // running.
    actionMessage.value = ""
    actionIsError.value = false

    // A blank key in the license state falls back to the stored session_license_key, and orEmpty
    // turns a missing preference into an empty string.
    val licenseKey = licenseState.value.licenseKey.ifBlank {
        prefs.getString("session_license_key", "").orEmpty()
    }

    val result = crearStaffPocketBase(
        token = token,
        licenseKey = licenseKey,
        corporateDomain = licenseState.value.corporateDomain,
        nombre = nombre,
        usuario = usuario,
        rolStaff = rolStaff,
        sucursalAsignada = sucursalAsignada,
        password = password,
        pin = pin
    )

    isCreatingStaff.value = false

    if (result.ok) {
        showCreateStaffDialog.value = false
        actionMessage.value = result.message
        actionIsError.value = false
        reloadKey.intValue++
    } else {
        actionMessage.value = result.message
        actionIsError.value = true
    }
}
