package com.dratetec

import androidx.compose.runtime.MutableState

class ConfigEmpRucUpdate(private val configDelegate: MutableState<OpticaSucursalConfig>) : (String) -> Unit {
    override fun invoke(it: String) {
        // empRuc is stored uppercased with locale-independent rules, so "ab12" becomes "AB12".
        writeConfig(
            configDelegate,
            readConfig(configDelegate).copy(empRuc = it.uppercase())
        )
    }
}
