/*
 * Creates a fresh Compose mutable string state that starts out empty.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object InventarioSearchStateFactory : () -> MutableState<String> {
    override fun invoke(): MutableState<String> =
        mutableStateOf("")
}
