/*
 * Creates a new Compose float state holding the starting bridge value of 18 on each call.
 */
package com.dratetec

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf

object ArmazonesPanelBridgeInit : Function0<MutableFloatState> {
    override operator fun invoke(): MutableFloatState {
        return mutableFloatStateOf(18f)
    }
}
