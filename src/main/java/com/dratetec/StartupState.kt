/*
 * Pairs a screen name with an expiry message that defaults to empty.
 */
package com.dratetec

data class StartupState(
    val screen: String,
    val expiredMessage: String = ""
)
