/*
 * Handles a tap on one branch by running three access checks in order and stopping at the first
 * that fails. A failing check writes its message into actionMessage and sets actionIsError. Only
 * when all three pass is the branch saved as active and then passed to onSucursalSelected.
 */
package com.dratetec

import android.content.Context
import androidx.compose.runtime.MutableState

internal class SucursalSelectionAction(
    private val context: Context,
    private val sucursal: Sucursal,
    private val onSucursalSelected: (Sucursal) -> Unit,
    private val mobileLicenseError: MutableState<String?>,
    private val actionMessage: MutableState<String>,
    private val actionIsError: MutableState<Boolean>,
    private val licenseState: MutableState<LicenseAccessState>
) : () -> Unit {
    override fun invoke() {
        if (mobileLicenseError.value != null) {
            actionMessage.value = mobileLicenseError.value.orEmpty()
            actionIsError.value = true
            return
        }

        // Checked before the debt block, so a license that is both inactive and in debt shows this
        // message.
        if (!licenseState.value.licenciaActiva) {
            actionMessage.value = "Acceso bloqueado: la licencia no está activa. Renueva o regulariza la licencia antes de entrar."
            actionIsError.value = true
            return
        }

        if (licenseState.value.bloqueoPorDeuda) {
            // A blank bloqueoMensaje, e.g. only spaces, falls back to the fixed debt text below.
            actionMessage.value = licenseState.value.bloqueoMensaje.ifBlank {
                "Acceso denegado: existe un pago vencido pendiente. Regulariza la deuda para entrar a la sucursal."
            }
            actionIsError.value = true
            return
        }

        saveActiveSucursal(context, sucursal)
        onSucursalSelected(sucursal)
    }
}
