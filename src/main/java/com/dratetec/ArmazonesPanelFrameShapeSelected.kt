/*
 * Selection callback that writes the chosen FrameShape's name into the shared string state,
 * notifying its readers.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class ArmazonesPanelFrameShapeSelected(
    private val frameShape: MutableState<String>
) : Function1<FrameShape, Unit> {
    override operator fun invoke(it: FrameShape) {
        frameShape.value = it.name
    }
}
