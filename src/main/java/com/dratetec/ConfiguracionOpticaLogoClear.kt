/*
 * Clears the logo in the config state and writes the result straight to the local cache.
 */
package com.dratetec

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal fun removeLogo(prefs: SharedPreferences, configState: MutableState<OpticaSucursalConfig>) {
    configState.value = configState.value.copy(empLogo = "")
    saveConfigCache(prefs, configState.value)
}
