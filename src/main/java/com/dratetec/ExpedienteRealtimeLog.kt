/*
 * Callable object that writes each realtime status string to the debug log.
 */
package com.dratetec

import android.util.Log

internal object ExpedienteRealtimeLog : (String) -> Unit {
    override fun invoke(status: String) {
        Log.d("EXP_REALTIME", status)
    }
}
