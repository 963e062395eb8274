/*
 * Composable button label that reads "Tomar foto" when camera permission is held and "Autorizar
 * cámara" otherwise, always bold.
 */
package com.dratetec

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.ArmazonCameraPhotoCardButtonText(
    hasPermission: Boolean
) {
    Text(
        text = if (hasPermission) "Tomar foto" else "Autorizar cámara",
        fontWeight = FontWeight.Bold
    )
}
