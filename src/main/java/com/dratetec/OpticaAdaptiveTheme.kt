/*
 * Supplies the Material 3 color scheme for the app's composables. There is one fixed light palette
 * and one fixed dark palette, and a flag passed in by the caller picks between them. The system
 * dark-mode setting is not read here.
 */
package com.dratetec

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed here keep the defaults from lightColorScheme, so containers and other unset
 * roles are not tuned to this palette.
 */
private val OpticaLightColorScheme = lightColorScheme(
    primary = Color(0xFF007AFF),
    onPrimary = Color.White,
    secondary = Color(0xFF2563EB),
    onSecondary = Color.White,
    tertiary = Color(0xFF14B87A),
    background = Color(0xFFF2F2F7),
    onBackground = Color(0xFF111827),
    surface = Color.White,
    onSurface = Color(0xFF111827),
    surfaceVariant = Color(0xFFF4F4F6),
    onSurfaceVariant = Color(0xFF6B7280),
    error = Color(0xFFFF5A52),
    onError = Color.White,
    outline = Color(0xFFE5E7EB)
)

/**
 * Only primary, neutral and error roles are set here, so secondary and tertiary fall back to the
 * library's dark defaults.
 */
private val OpticaFacebookDarkColorScheme = darkColorScheme(
    primary = Color(0xFF2D88FF),
    onPrimary = Color.White,
    background = Color(0xFF18191A),
    onBackground = Color(0xFFE4E6EB),
    surface = Color(0xFF242526),
    onSurface = Color(0xFFE4E6EB),
    surfaceVariant = Color(0xFF303134),
    onSurfaceVariant = Color(0xFFB0B3B8),
    error = Color(0xFFFF6B6B),
    onError = Color(0xFF450A0A),
    outline = Color(0xFF3E4042)
)

@Composable
fun OpticaAdaptiveTheme(
    darkTheme: Boolean,
    content: @Composable () -> Unit
) {
    // This does not set OpticaThemeRuntime.dark, so the caller must keep that flag in step with
    // darkTheme for the two palettes to agree.
    MaterialTheme(
        colorScheme = if (darkTheme) OpticaFacebookDarkColorScheme else OpticaLightColorScheme,
        content = content
    )
}
