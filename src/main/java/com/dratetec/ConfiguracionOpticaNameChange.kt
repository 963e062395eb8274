/*
 * Replaces only the branch name in the config state, without writing the cache.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal fun changeOpticaNombre(configState: MutableState<OpticaSucursalConfig>, value: String) {
    configState.value = configState.value.copy(empNombre = value)
}
