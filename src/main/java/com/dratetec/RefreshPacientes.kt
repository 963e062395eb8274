package com.dratetec

import android.content.Context

/**
 * Makes the same fetchPacientes call as the realtime refresh, with forceRemote set to true.
 */
internal suspend fun refreshPacientes(context: Context, token: String): List<Paciente> {
    return fetchPacientes(context, token, true)
}
