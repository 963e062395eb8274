/*
 * Creates the manual OI entry as String state holding "31", matching the OD default.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DistanciaPupilarManualOiInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("31")
}
