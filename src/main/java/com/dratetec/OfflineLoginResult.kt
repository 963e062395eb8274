package com.dratetec

/**
 * Holds a success flag and a message string, with value equality from the data class.
 */
data class OfflineLoginResult(
    val success: Boolean,
    val message: String
)
