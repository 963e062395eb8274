/*
 * Holds the outcome of a login attempt, including session and license data. Every field except
 * success has a default, so a failure can be built with just a message.
 */
package com.dratetec

data class LoginResult(
    val success: Boolean,
    val message: String = "",
    val token: String = "",
    val collection: String = "",
    val userId: String = "",
    val email: String = "",
    val displayName: String = "",
    // CAMPOS PARA LICENCIAS
    val licenseKey: String = "",
    val maxDevices: Int = 1,
    val role: String = "Administrador",
    val sucursalId: String = "",
    val deviceMovilType: String = "",
    val durationMovil: Int = 0,
    val mobileActivatedAt: String = "",
    val mobileExpiryDate: String = ""
)
