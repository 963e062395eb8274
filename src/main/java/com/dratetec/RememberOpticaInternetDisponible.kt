/*
 * Gives Compose the monitor's online flag, starting the monitor when this call enters composition
 * and recomposing whenever the flag changes.
 */
package com.dratetec

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberOpticaInternetDisponible(): Boolean {
    val context = LocalContext.current

    LaunchedEffect(Unit) {
        OpticaNetworkMonitor.start(context)
    }

    val hayInternet by OpticaNetworkMonitor.isOnline.collectAsState()
    return hayInternet
}
