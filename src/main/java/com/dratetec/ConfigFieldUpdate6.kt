package com.dratetec

import androidx.compose.runtime.MutableState

class ConfigFieldUpdate6(private val configDelegate: MutableState<OpticaSucursalConfig>) : (String) -> Unit {
    override fun invoke(it: String) {
        // rnc is stored uppercased with locale-independent rules, so "ab12" becomes "AB12".
        configuracionOpticaScreenLambda3(
            configDelegate,
            configuracionOpticaScreenLambda2(configDelegate).copy(rnc = it.uppercase())
        )
    }
}
