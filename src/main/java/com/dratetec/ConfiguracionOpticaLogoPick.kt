/*
 * Launches the caller's content picker, filtered to image MIME types.
 */
package com.dratetec

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal fun pickLogo(logoLauncher: ManagedActivityResultLauncher<String, Uri?>) {
    logoLauncher.launch("image/*")
}
