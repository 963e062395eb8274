package com.dratetec

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class ConfigFirmaRemoveAction(
    private val prefs: SharedPreferences,
    private val config: MutableState<OpticaSucursalConfig>,
) : () -> Unit {
    // Clears the stored signature image and persists the config
    override fun invoke() {
        // The state is set before saving, so the cache gets the cleared signature, not the old
        // one.
        config.value = config.value.copy(profFirma = "")
        saveConfigCache(prefs, config.value)
    }
}
