/*
 * Holds the outcome of one update check: whether an update exists, the current and latest
 * versions, and the latest record's metadata, with defaults for the optional fields.
 */
package com.dratetec

/**
 * Latest version code and name are nullable, so they may be absent.
 */
data class AppUpdateCheckResult(
    val hasUpdate: Boolean,
    val currentVersionCode: Long,
    val currentVersionName: String,
    val latestVersionCode: Long?,
    val latestVersionName: String?,
    val notes: String = "",
    val mandatory: Boolean = false,
    val active: Boolean = false,
    val platform: String = "android",
    val channel: String = "stable",
    val packageType: String = "",
    val minSupportedCode: Long = 0,
    val updatedAt: String = "",
    val createdAt: String = "",
    val downloadUrl: String = "",
    val recordId: String = "",
    val message: String,
)
