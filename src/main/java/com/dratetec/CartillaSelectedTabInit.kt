/*
 * Creates the selected-tab state starting at "CARTILLA", the same kind of name string
 * CartillaTabSelector stores.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CartillaSelectedTabInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("CARTILLA")
}
