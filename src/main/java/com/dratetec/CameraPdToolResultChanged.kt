/*
 * Callback that stores each new PdCameraResult into the nullable shared state; it never sets null.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class CameraPdToolResultChanged(
    private val result: MutableState<PdCameraResult?>
) : Function1<PdCameraResult, Unit> {
    override operator fun invoke(it: PdCameraResult) {
        result.value = it
    }
}
