/*
 * Creates a new Compose float state holding the starting pd value of 62 on each call.
 */
package com.dratetec

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf

object ArmazonesPanelPdInit : Function0<MutableFloatState> {
    override operator fun invoke(): MutableFloatState {
        return mutableFloatStateOf(62f)
    }
}
