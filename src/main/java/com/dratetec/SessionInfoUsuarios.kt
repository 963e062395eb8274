/*
 * Holds a user's id, email and license key, all defaulting to empty.
 */
package com.dratetec

data class SessionInfoUsuarios(
    val userId: String = "",
    val email: String = "",
    val licenseKey: String = ""
)
