/*
 * Activity that passes the APK path from its "apk_path" extra to AppUpdater.openInstaller and then
 * closes.
 */
package com.dratetec

import android.app.Activity
import android.os.Bundle
import java.io.File

class AppUpdateInstallActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val path = intent.getStringExtra("apk_path").orEmpty()
        if (path.isNotBlank()) {
            AppUpdater.openInstaller(this, File(path))
        }
        // Runs on both branches, so a blank path closes the activity as well.
        finish()
    }
}
