/*
 * A disposal result that disconnects the given realtime client when the effect is disposed.
 */
package com.dratetec

import androidx.compose.runtime.DisposableEffectResult

class DashboardScreenRealtimeDisposable(private val realtimeClient: PocketBaseRealtimeClient) : DisposableEffectResult {
        override fun dispose() = realtimeClient.disconnect()
    }
