/*
 * Creates the manual OD entry as String state holding "31", the same default as the OI entry.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DistanciaPupilarManualOdInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("31")
}
