/*
 * Callback that starts a patient sync by handing its captured token, context, connectivity flag,
 * coroutine scope and shared UI states to syncPacientesAutomatico, which can update those states.
 */
package com.dratetec

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SyncPacientesAction(
    private val token: String,
    private val context: Context,
    private val internetDisponible: Boolean,
    private val scope: CoroutineScope,
    private val isSyncingNow: MutableState<Boolean>,
    private val pendingSync: MutableState<Boolean>,
    private val lastSaveMessage: MutableState<String>,
    private val uiState: MutableState<PacientesUiState>
) : () -> Unit {
    override fun invoke() {
        // internetDisponible is the value fixed when this object was built, not re-read per call;
        // the trailing argument is always true here.
        syncPacientesAutomatico(
            token,
            context,
            internetDisponible,
            scope,
            isSyncingNow,
            pendingSync,
            lastSaveMessage,
            uiState,
            true
        )
    }
}
