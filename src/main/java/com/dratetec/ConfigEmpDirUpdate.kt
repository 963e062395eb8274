package com.dratetec

import androidx.compose.runtime.MutableState

class ConfigEmpDirUpdate(private val configDelegate: MutableState<OpticaSucursalConfig>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Only empDir changes; every other field keeps what
        // readConfig returned.
        writeConfig(
            configDelegate,
            readConfig(configDelegate).copy(empDir = it)
        )
    }
}
