/*
 * Change callback that writes each new reference face width straight into the shared float state,
 * unclamped.
 */
package com.dratetec

import androidx.compose.runtime.MutableFloatState

class CameraPdToolReferenceWidthChanged(
    private val referenceFaceWidthMm: MutableFloatState
) : Function1<Float, Unit> {
    override operator fun invoke(it: Float) {
        referenceFaceWidthMm.floatValue = it
    }
}
