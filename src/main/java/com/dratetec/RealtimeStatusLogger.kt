/*
 * Writes each realtime status string to the debug log under the tag PB_REALTIME.
 */
package com.dratetec

import android.util.Log

internal object RealtimeStatusLogger : (String) -> Unit {
    override fun invoke(status: String) {
        Log.d("PB_REALTIME", status)
    }
}
