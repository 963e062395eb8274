/*
 * Creates a new filter text state that starts at "Todas" each time it is invoked.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CitasFilterStateFactory : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("Todas")
}
