package com.dratetec

import androidx.compose.runtime.MutableState

class ConfigMensajePieUpdate(private val configDelegate: MutableState<OpticaSucursalConfig>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Only mensajePie changes; every other field keeps what readConfig
        // returned.
        writeConfig(
            configDelegate,
            readConfig(configDelegate).copy(mensajePie = it)
        )
    }
}
