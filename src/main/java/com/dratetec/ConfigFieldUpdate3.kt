package com.dratetec

import androidx.compose.runtime.MutableState

class ConfigFieldUpdate3(private val configDelegate: MutableState<OpticaSucursalConfig>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Only tituloImpresion2 changes; the rest of the copy keeps
        // configuracionOpticaScreenLambda2's values.
        configuracionOpticaScreenLambda3(
            configDelegate,
            configuracionOpticaScreenLambda2(configDelegate).copy(tituloImpresion2 = it)
        )
    }
}
