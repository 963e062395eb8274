/*
 * Suspend wrapper that returns the repository's result of syncing pending data now.
 */
package com.dratetec

import android.content.Context

internal suspend fun sincronizarPendiente(
    context: Context,
    token: String,
): Boolean = OpticaRepository.sincronizarPendienteAhora(context, token)
