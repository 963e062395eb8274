package com.dratetec

import androidx.compose.runtime.MutableState

class ConfigEmpTelUpdate(private val configDelegate: MutableState<OpticaSucursalConfig>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Only empTel changes; the text is stored exactly as typed.
        writeConfig(
            configDelegate,
            readConfig(configDelegate).copy(empTel = it)
        )
    }
}
