/*
 * A status callback that writes each realtime status string to the debug log under the tag
 * DASHBOARD_REALTIME.
 */
package com.dratetec

import android.util.Log

object DashboardScreenRealtimeStatusLogger : (String) -> Unit {
                override fun invoke(status: String) {
                    Log.d(
                        "DASHBOARD_REALTIME",
                        status
                    )
                }
            }
