/*
 * Creates a new Compose float state for the vertical frame offset, starting at 0 on each call.
 */
package com.dratetec

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf

object ArmazonesPanelFrameOffsetYInit : Function0<MutableFloatState> {
    override operator fun invoke(): MutableFloatState {
        return mutableFloatStateOf(0f)
    }
}
