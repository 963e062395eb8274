/*
 * Gives a DisposableEffect result that disconnects the given realtime client when the effect is
 * disposed.
 */
package com.dratetec

import androidx.compose.runtime.DisposableEffectResult

class RealtimeDisconnectEffect(
    private val realtimeClient: PocketBaseRealtimeClient
) : DisposableEffectResult {
    override fun dispose() {
        realtimeClient.disconnect()
    }
}
