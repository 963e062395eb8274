/*
 * Supplies a DisposableEffect result whose dispose does nothing, for effects needing no cleanup.
 */
package com.dratetec

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposableEffect : DisposableEffectResult {
    override fun dispose() {
    }
}
