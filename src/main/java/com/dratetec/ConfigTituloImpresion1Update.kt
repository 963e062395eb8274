package com.dratetec

import androidx.compose.runtime.MutableState

class ConfigTituloImpresion1Update(private val configDelegate: MutableState<OpticaSucursalConfig>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Only tituloImpresion1 changes; the rest of the copy keeps
        // readConfig's values.
        writeConfig(
            configDelegate,
            readConfig(configDelegate).copy(tituloImpresion1 = it)
        )
    }
}
