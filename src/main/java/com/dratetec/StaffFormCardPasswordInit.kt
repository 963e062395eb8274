/*
 * Initializer that returns a new MutableState holding an empty string on every call.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object StaffFormCardPasswordInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
