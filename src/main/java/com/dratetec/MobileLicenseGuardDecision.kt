/*
 * Verdict on whether a mobile license allows access, with its reason and source.
 */
package com.dratetec

data class MobileLicenseGuardDecision(
    val allowed: Boolean,
    val message: String = "",
    val source: String = ""
)
