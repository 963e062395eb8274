/*
 * Creates a new Compose float state holding the starting face width of 140 on each call.
 */
package com.dratetec

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf

object ArmazonesPanelFaceWidthInit : Function0<MutableFloatState> {
    override operator fun invoke(): MutableFloatState {
        return mutableFloatStateOf(140f)
    }
}
