package com.dratetec

import androidx.compose.runtime.MutableState

class ConfigEmpNombreUpdate(private val configDelegate: MutableState<OpticaSucursalConfig>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Only empNombre changes; every other field keeps what
        // readConfig returned.
        writeConfig(
            configDelegate,
            readConfig(configDelegate).copy(empNombre = it)
        )
    }
}
