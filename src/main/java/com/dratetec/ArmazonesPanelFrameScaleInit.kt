/*
 * Creates a new Compose float state for the frame scale, starting at 1 on each call.
 */
package com.dratetec

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf

object ArmazonesPanelFrameScaleInit : Function0<MutableFloatState> {
    override operator fun invoke(): MutableFloatState {
        return mutableFloatStateOf(1f)
    }
}
