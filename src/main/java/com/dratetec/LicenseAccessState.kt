/*
 * Holds the license status shown to the user as one immutable value; every field has a default, so
 * an instance built without arguments means no license data.
 */
package com.dratetec

import androidx.compose.ui.graphics.Color

/**
 * Defaults describe an inactive license: no debt, zero saldoPendiente, maxSucursalesPermitidas of
 * 1.
 */
data class LicenseAccessState(
    val licenseKey: String = "",
    val licenseType: String = "No especificada",
    val statusLabel: String = "SIN DATOS",
    val statusColor: Color = com.dratetec.sucSub,
    val expiryLabel: String = "Vencimiento no informado",
    val maxSucursalesPermitidas: Int = 1,
    val licenciaActiva: Boolean = false,
    val bloqueoPorDeuda: Boolean = false,
    val deudaPendiente: Boolean = false,
    val saldoPendiente: Double = 0.0,
    val fechaLimitePago: String = "",
    val bloqueoMensaje: String = "",
    val avisoPagoMensaje: String = "",
    val corporateDomain: String = ""
)
