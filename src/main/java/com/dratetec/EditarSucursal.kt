/*
 * Renames an existing branch. It marks editing as busy, resolves a license key and awaits
 * editarSucursalPocketBase with both the branch's record id and its displayed id. On success it
 * clears the edit target and bumps the reload counter; on failure it shows the error and keeps the
 * edit target.
 */
package com.dratetec

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun editarSucursalAction(
    token: String,
    sucursal: Sucursal,
    nuevoNombre: String,
    isEditingSucursal: MutableState<Boolean>,
    actionMessage: MutableState<String>,
    actionIsError: MutableState<Boolean>,
    licenseState: MutableState<LicenseAccessState>,
    prefs: SharedPreferences,
    editingSucursal: MutableState<Sucursal?>,
    reloadKey: MutableIntState
) {
    isEditingSucursal.value = true
    actionMessage.value = ""
    actionIsError.value = false

    val licenseKey = licenseState.value.licenseKey.ifBlank {
        prefs.getString("session_license_key", "").orEmpty()
    }
    val result = editarSucursalPocketBase(
        token = token,
        licenseKey = licenseKey,
        recordId = sucursal.id,
        displayId = sucursal.sucursalId,
        nuevoNombre = nuevoNombre
    )

    isEditingSucursal.value = false

    if (result.ok) {
        // Setting this to null clears the branch being edited; a failure leaves it set.
        editingSucursal.value = null
        actionMessage.value = result.message
        actionIsError.value = false
        reloadKey.intValue++
    } else {
        actionMessage.value = result.message
        actionIsError.value = true
    }

}
