package com.dratetec

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class ConfigFirmaPickAction(
    private val firmaLauncher: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        // The MIME filter lets the picker offer images of any subtype.
        firmaLauncher.launch("image/*")
    }
}
