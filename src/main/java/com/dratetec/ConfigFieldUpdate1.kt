package com.dratetec

import androidx.compose.runtime.MutableState

class ConfigFieldUpdate1(private val configDelegate: MutableState<OpticaSucursalConfig>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Only empNombre changes; every other field keeps what
        // configuracionOpticaScreenLambda2 returned.
        configuracionOpticaScreenLambda3(
            configDelegate,
            configuracionOpticaScreenLambda2(configDelegate).copy(empNombre = it)
        )
    }
}
