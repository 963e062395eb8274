package com.dratetec

import androidx.compose.runtime.MutableState

class ConfigFieldUpdate5(private val configDelegate: MutableState<OpticaSucursalConfig>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Only empTel changes; the text is stored exactly as typed.
        configuracionOpticaScreenLambda3(
            configDelegate,
            configuracionOpticaScreenLambda2(configDelegate).copy(empTel = it)
        )
    }
}
