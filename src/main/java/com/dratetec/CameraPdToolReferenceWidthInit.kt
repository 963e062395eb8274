/*
 * Creates a new Compose float state for the reference face width, starting at 140 on each call.
 */
package com.dratetec

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf

object CameraPdToolReferenceWidthInit : Function0<MutableFloatState> {
    override operator fun invoke(): MutableFloatState {
        return mutableFloatStateOf(140f)
    }
}
