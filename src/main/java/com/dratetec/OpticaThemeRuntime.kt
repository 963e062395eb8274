/*
 * Gives screens their colors from one shared dark flag. Each getter returns the dark or light
 * shade at the moment it is read. The flag is a plain field, so changing it does not by itself
 * redraw composables that have already read these colors.
 */
package com.dratetec

import androidx.compose.ui.graphics.Color

object OpticaThemeRuntime {
    /**
     * This field is shared by every reader and defaults to light.
     */
    var dark = false

    private val lightBg = Color(0xFFF2F2F7)
    private val lightCard = Color(0xFFFFFFFF)
    private val lightField = Color(0xFFF4F4F6)
    private val lightFieldAlt = Color(0xFFF8F8FA)
    private val lightText = Color(0xFF111827)
    private val lightSub = Color(0xFF6B7280)
    private val lightMuted = Color(0xFF64748B)
    private val lightBorder = Color(0xFFE5E7EB)

    /**
     * These shades match the background, surface, surfaceVariant, text, onSurfaceVariant and
     * outline of the dark scheme in OpticaAdaptiveTheme.
     */
    private val darkBg = Color(0xFF18191A)
    private val darkCard = Color(0xFF242526)
    private val darkField = Color(0xFF303134)
    private val darkFieldAlt = Color(0xFF3A3B3C)
    private val darkText = Color(0xFFE4E6EB)
    private val darkSub = Color(0xFFB0B3B8)
    private val darkMuted = Color(0xFF9AA0A6)
    private val darkBorder = Color(0xFF3E4042)

    /**
     * These are getters, so each read picks up the current value of dark.
     */
    val bg get() = if (dark) darkBg else lightBg
    val card get() = if (dark) darkCard else lightCard
    val field get() = if (dark) darkField else lightField
    val fieldAlt get() = if (dark) darkFieldAlt else lightFieldAlt
    val text get() = if (dark) darkText else lightText
    val sub get() = if (dark) darkSub else lightSub
    val muted get() = if (dark) darkMuted else lightMuted
    val border get() = if (dark) darkBorder else lightBorder
    /**
     * The soft tints create a new Color on each read; in light mode blueSoft equals the light
     * field color.
     */
    val blueSoft get() = if (dark) Color(0xFF263951) else Color(0xFFF4F4F6)
    val greenSoft get() = if (dark) Color(0xFF1F3D34) else Color(0xFFE9FBF3)
    val redSoft get() = if (dark) Color(0xFF4A2528) else Color(0xFFFFECEA)
    val amberSoft get() = if (dark) Color(0xFF493A24) else Color(0xFFFFF7E6)
    val purpleSoft get() = if (dark) Color(0xFF392C50) else Color(0xFFF3E8FF)
}
