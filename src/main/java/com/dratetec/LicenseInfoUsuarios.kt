/*
 * Pairs an id with a licenseKey and dominioCorporativo, each defaulting to an empty string.
 */
package com.dratetec

data class LicenseInfoUsuarios(
    val id: String = "",
    val licenseKey: String = "",
    val dominioCorporativo: String = ""
)
