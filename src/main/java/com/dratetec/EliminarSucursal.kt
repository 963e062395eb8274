/*
 * Deletes a branch via eliminarSucursalPocketBase, passing its record id and displayed id, and
 * updates the busy flag, message and reload counter the same way as the other branch actions.
 * Unlike them, it needs no license key or preferences.
 */
package com.dratetec

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun eliminarSucursalAction(
    token: String,
    sucursal: Sucursal,
    isDeletingSucursal: MutableState<Boolean>,
    actionMessage: MutableState<String>,
    actionIsError: MutableState<Boolean>,
    deletingSucursal: MutableState<Sucursal?>,
    reloadKey: MutableIntState
) {
    isDeletingSucursal.value = true
    actionMessage.value = ""
    actionIsError.value = false

    val result = eliminarSucursalPocketBase(
        token = token,
        recordId = sucursal.id,
        displayId = sucursal.sucursalId
    )

    isDeletingSucursal.value = false

    if (result.ok) {
        // The delete target is cleared only when the call succeeds.
        deletingSucursal.value = null
        actionMessage.value = result.message
        actionIsError.value = false
        reloadKey.intValue++  // Refrescar lista
    } else {
        actionMessage.value = result.message
        actionIsError.value = true
    }


}
