package com.dratetec

import android.content.Context

/**
 * Makes the same fetchPacientes call as the realtime refresh, with the flag set to true.
 */
internal suspend fun nuevosPacientesAlt(context: Context, token: String): List<Paciente> {
    return fetchPacientes(context, token, true)
}
