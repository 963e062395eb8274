/*
 * Launches the system request for the CAMERA permission through the given launcher; the Boolean
 * grant result arrives in that launcher's callback.
 */
package com.dratetec

import androidx.activity.compose.ManagedActivityResultLauncher

class CameraPermissionRequest(
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) : Function0<Unit> {
    override operator fun invoke() {
        permissionLauncher.launch(android.Manifest.permission.CAMERA)
    }
}
