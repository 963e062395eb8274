/*
 * Selection callback that writes the chosen FaceShape's name into the shared string state,
 * notifying its readers.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class ArmazonesPanelFaceShapeSelected(
    private val faceShape: MutableState<String>
) : Function1<FaceShape, Unit> {
    override operator fun invoke(it: FaceShape) {
        faceShape.value = it.name
    }
}
