/*
 * Holds one update record: version, notes, flags, platform, channel, package type, minimum
 * supported code, timestamps and download URL.
 */
package com.dratetec

data class AppUpdateInfo(
    val recordId: String,
    val versionCode: Long,
    val versionName: String,
    val notes: String,
    val mandatory: Boolean,
    val active: Boolean,
    val platform: String,
    val channel: String,
    val packageType: String,
    val minSupportedCode: Long,
    val updatedAt: String,
    val createdAt: String,
    val downloadUrl: String,
)
